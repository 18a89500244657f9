package app.core;

/**
 * Extra request parameters that the program hands to LookupServiceLocator.init along with the
 * config; no member is read yet.
 */
public interface LookupExtras {
}
