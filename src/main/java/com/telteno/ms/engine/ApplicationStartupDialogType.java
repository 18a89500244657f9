package com.telteno.ms.engine;

/**
 * What the main screen shows once after start.
 */
public enum ApplicationStartupDialogType {
    Home, Subscribe, Statistics, SafeLoginRequired, PushNotificationDialog, EulaUpdated, SidegradePromoDialog,
    RateAndReviewRequest
}
