package app.core;

/**
 * HTTP helpers of the lookup client. Its Factory is only named so far.
 */
public final class HttpSupport {

    public static final class Factory {
    }
}
