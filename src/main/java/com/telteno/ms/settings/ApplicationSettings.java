package com.telteno.ms.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SettingsChangeListener;

/**
 * The application's settings, kept in SharedPreferences under the names of their keys. Every
 * change that alters a value is reported to the listeners with its Key.
 */
public final class ApplicationSettings {

    /**
     * The settings with their defaults; the default's type is the type the setting is stored as.
     */
    public enum Key {
        AV_DATA_USAGE(0),
        CCR_CLIENT_PASSWORD(""),
        CCR_CLIENT_UUID(""),
        // Address of the CCR sign-in service; CCR is off while it is empty
        CCR_URL(""),
        // Address of the doorman token service, in place of the one in the code when set
        DOORMAN_URL(""),
        ENABLE_BROWSING_PROTECTION(false),
        FCM_CLIENT_ID(""),
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(false),
        HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL(false),
        INFECTION_STATUS(false),
        // Figures of the last manual scan, for the statistics screen
        LAST_SCAN_ITEMS(0),
        LAST_SCAN_INFECTIONS(0),
        IS_SAFE_USER_PROFILE_TYPE_CHILD(false),
        // Latest device time seen, to notice a clock turned back (ClockSync)
        LAST_KNOWN_TIME(0L),
        NEXT_UPDATE_TIME(0L),
        // Hash of the application password (FSMSPasswordUtility)
        PASSWORD_HASH(""),
        PROMOTION_MESSAGE_URL_LAUNCHED(false),
        SAFE_ACTIVATION_CODE(""),
        SAFE_USER_UUID(""),
        SCAN_STARTED(false),
        SCHEDULED_PROMOTION_TIME(0L),
        // Address of the licence (update) server
        UPDATE_SERVER_URL("https://update.service.example/v1/update"),
        USER_ENABLED_ACCESSIBILITY_ONCE(false),
        VIRUS_SCAN_UPON_INSTALLATION(true),
        VIRUS_SCAN_UPON_STORAGE_MOUNTED(true),
        // Update information from the licence server (FsmsUpdateInformation)
        SERVICE_STATE(ServiceState.Undefined.name()),
        EXPIRATION_DATE(0L),
        EXPIRES_SOON_DAYS(14),
        EXPIRES_VERY_SOON_DAYS(3),
        PROMOTION_URL(""),
        PROMOTION_TITLE(""),
        PROMOTION_TIME(""),
        PROMOTION_END_DATE(0L),
        PROMOTION_STOP_DATE(0L),
        PROMOTION_FALLBACK_DAYS(0);

        public final Object defaultValue;

        Key(Object defaultValue) {
            this.defaultValue = defaultValue;
        }
    }

    private static ApplicationSettings instance;

    private final List<SettingsChangeListener> listeners = new CopyOnWriteArrayList<SettingsChangeListener>();

    public static synchronized ApplicationSettings getInstance() {
        if (instance == null) {
            instance = new ApplicationSettings();
        }
        return instance;
    }

    private ApplicationSettings() {
    }

    private static SharedPreferences prefs() {
        return MobileSecurityApplication.getContext().getSharedPreferences("application_settings", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(Key key) {
        return prefs().getBoolean(key.name(), (Boolean) key.defaultValue);
    }

    public boolean isEnabled(Key key) {
        return getBoolean(key);
    }

    public int getInt(Key key) {
        return prefs().getInt(key.name(), (Integer) key.defaultValue);
    }

    public long getLong(Key key) {
        return prefs().getLong(key.name(), (Long) key.defaultValue);
    }

    public String getString(Key key) {
        return prefs().getString(key.name(), (String) key.defaultValue);
    }

    /**
     * @return the stored time, Date(0) when none is stored
     */
    public Date getDate(Key key) {
        return new Date(getLong(key));
    }

    public void setBoolean(Key key, boolean value) {
        if (getBoolean(key) != value) {
            prefs().edit().putBoolean(key.name(), value).apply();
            notifyListeners(key);
        }
    }

    public void setInt(Key key, int value) {
        if (getInt(key) != value) {
            prefs().edit().putInt(key.name(), value).apply();
            notifyListeners(key);
        }
    }

    public void setLong(Key key, long value) {
        if (getLong(key) != value) {
            prefs().edit().putLong(key.name(), value).apply();
            notifyListeners(key);
        }
    }

    public void setString(Key key, String value) {
        if (!getString(key).equals(value)) {
            prefs().edit().putString(key.name(), value).apply();
            notifyListeners(key);
        }
    }

    public void setDate(Key key, Date value) {
        setLong(key, value.getTime());
    }

    public void setNextUpdateTime(Date time) {
        setDate(Key.NEXT_UPDATE_TIME, time);
    }

    /**
     * Stores the time of the next promotion alarm; Date(0) means none is scheduled.
     */
    public void setNextAlarmTime(Date time) {
        setDate(Key.SCHEDULED_PROMOTION_TIME, time);
    }

    public void setPromotionLaunched(boolean launched) {
        setBoolean(Key.PROMOTION_MESSAGE_URL_LAUNCHED, launched);
    }

    public boolean addListener(SettingsChangeListener listener) {
        return listener != null && !listeners.contains(listener) && listeners.add(listener);
    }

    public boolean removeListener(SettingsChangeListener listener) {
        return listeners.remove(listener);
    }

    private void notifyListeners(Key key) {
        for (SettingsChangeListener l : listeners) {
            l.onSettingChanged(key);
        }
    }
}
