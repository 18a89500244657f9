package app.core;

/**
 * One item a scan task hands out: a file path, and for installed packages their name.
 */
public final class NextTarget {
    public String path;
    public String packageName;
    public boolean installed;
}
