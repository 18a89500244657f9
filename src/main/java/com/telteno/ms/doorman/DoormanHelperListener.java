package com.telteno.ms.doorman;

/**
 * Receives every doorman service response that DoormanHelper has parsed.
 */
public interface DoormanHelperListener {
    void onServicesUpdated(DoormanServicesJSON services);
}
