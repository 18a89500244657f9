package app.core;

import android.os.Build;

/**
 * The device as the CCR service is told about it at sign-in.
 */
final class DeviceInfo {
    final String manufacturer;
    final String model;
    final String osVersion;

    private DeviceInfo(String manufacturer, String model, String osVersion) {
        this.manufacturer = manufacturer;
        this.model = model;
        this.osVersion = osVersion;
    }

    static DeviceInfo get() {
        return new DeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);
    }
}
