package com.telteno.ufo.doorman;

/**
 * Authentication could not be done because the server was not reached.
 */
public class UltralightAuthNetworkException extends Exception {

    public UltralightAuthNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
