package app.core;

/**
 * Status of an idle task.
 */
public enum ScanStatusCode {
    UNKNOWN
}
