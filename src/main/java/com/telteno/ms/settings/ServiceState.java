package com.telteno.ms.settings;

/**
 * Service state as given by the licence server. A fresh install is Undefined.
 */
public enum ServiceState {
    Undefined, Trial, Valid, Subscribed, Resigned, Free, Expired
}
