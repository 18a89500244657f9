package app.core;

/**
 * A rule of a ScanEngine; engines carry them, nothing reads them yet.
 */
public final class ScanRule {
}
