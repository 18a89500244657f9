package com.telteno.ufo;

/**
 * Thrown when a scanner setting has neither a stored value nor a shipped default.
 */
public class SettingException extends Exception {

    public SettingException(String key) {
        super("No such setting: " + key);
    }
}
