package com.telteno.ms.push;

import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Takes the push messages of one channel (see AppComponents.registerPushProcessor).
 */
public abstract class PushMessageProcessor {

    /** @return whether the message was taken */
    public abstract boolean processMessage(Bundle pushData);

    /**
     * Reads a push message's data: id, category, label, title, text and url. Null data gives null;
     * a url that is not a valid URI throws.
     */
    public static PushNotificationMessage parseMessage(Bundle pushData) throws URISyntaxException {
        if (pushData == null) {
            return null;
        }
        String url = pushData.getString("url");
        if (url != null) {
            new URI(url);
        }
        return new PushNotificationMessage(pushData.getString("id"), pushData.getString("category"),
                pushData.getString("label"), pushData.getString("title"), pushData.getString("text"), url);
    }
}
