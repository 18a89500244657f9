package com.telteno.ufo.doorman;

/**
 * The lookup server refused the client's authentication.
 */
public class UltralightAuthenticationException extends Exception {

    public UltralightAuthenticationException(String message) {
        super(message);
    }
}
