package app.core;

/**
 * Who receives a push message: the screen in the foreground.
 */
public enum PushChannel {
    PUSH_FOREGROUND
}
