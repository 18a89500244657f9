package com.telteno.ms.ui;

/** Told when a purchase has been handed to the store. */
public interface IPurchaseOperationStartedListener {
    void onPurchaseOperationStarted();
}
