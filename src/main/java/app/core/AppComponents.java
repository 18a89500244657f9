package app.core;

import android.content.Context;
import android.os.Bundle;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.push.PushMessageProcessor;
import com.telteno.ms.ui.ScanStateHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the app's shared parts: the scan state handler and the push message processors by channel.
 */
public final class AppComponents {
    private static final AppComponents instance = new AppComponents();
    private ScanStateHandler scanStateHandler;
    private final Map<PushChannel, PushMessageProcessor> pushProcessors = new EnumMap<>(PushChannel.class);

    public static AppComponents getInstance() {
        return instance;
    }

    public synchronized ScanStateHandler getScanStateHandler() {
        if (scanStateHandler == null) {
            scanStateHandler = new ScanStateHandler(MobileSecurityApplication.getContext());
        }
        return scanStateHandler;
    }

    public synchronized void registerPushProcessor(Context context, PushMessageProcessor processor, PushChannel channel) {
        pushProcessors.put(channel, processor);
    }

    public synchronized void unregisterPushProcessor(Context context, PushChannel channel) {
        pushProcessors.remove(channel);
    }

    /** Hands a received push message to the channel's processor; false when none takes it. */
    public synchronized boolean deliverPush(PushChannel channel, Bundle pushData) {
        PushMessageProcessor processor = pushProcessors.get(channel);
        return processor != null && processor.processMessage(pushData);
    }
}
