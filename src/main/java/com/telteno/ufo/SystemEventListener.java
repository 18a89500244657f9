/*
 * Maps system broadcasts to start requests for UltralightService. Each handled action builds an
 * intent with an integer "extra_data_starttype", plus a mount path or package name where the
 * broadcast carries one, and passes it to ServiceStarter.start. Most branches first check a
 * SettingsReader flag; that check calls the context-taking getInstance when ScanCore has no
 * instance and the no-argument one otherwise. Media unmount and package removal skip the setting
 * check. Power and screen events go through two static helpers that share the "ULSETT_a1" check
 * used for added packages.
 */
package com.telteno.ufo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core.ScanCore;
import app.core.ServiceStarter;
import app.core.SettingsReader;

/**
 * Broadcast Receiver to listen for interesting events.
 * Received events are passed to the ultralight scanner service.
 */
public class SystemEventListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // Without a context no service can be started, and without an intent there is no action to
        // match, so both must be present.
        if (aContext != null && aIntent != null)
        {
            final String action = aIntent.getAction();
            // For media events the data URI carries the mount path; for package events its
            // scheme-specific part is the package name.
            final Uri data = aIntent.getData();

            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                // Media has been inserted, only do something if the setting is enabled.
                Intent scannerIntent;

                if (data != null) {
                    final String dataPath = data.getPath();

                    // Start type 3 is sent only for a non-empty mount path and when "ULSETT_a2" is
                    // enabled.
                    if (dataPath != null && !"".equals(dataPath) && (ScanCore.getInstance() == null ? SettingsReader.getInstance(aContext).isEnabled("ULSETT_a2") : SettingsReader.getInstance().isEnabled("ULSETT_a2"))) {
                        scannerIntent = new Intent(aContext, UltralightService.class);
                        scannerIntent.putExtra("extra_data_starttype",     3);
                        scannerIntent.putExtra("extra_data_mountpoint",    dataPath);
                        ServiceStarter.start(aContext, scannerIntent);
                    }
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // EXTRA_REPLACING is true when an installed package is being updated; it is
                // forwarded as "extra_data_is_update" so the service can tell a new install from
                // an update.
                final boolean isUpdate = aIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // Only handle packages if there is a configuration bit to enable it
                if (data != null) {
                    final String pkgName = data.getEncodedSchemeSpecificPart();

                    if (pkgName != null && !"".equals(pkgName) && (ScanCore.getInstance() == null ? SettingsReader.getInstance(aContext).isEnabled("ULSETT_a1") : SettingsReader.getInstance().isEnabled("ULSETT_a1"))) {
                        Intent serviceIntent = new Intent(aContext, UltralightService.class);
                        serviceIntent.putExtra("extra_data_starttype",     2);
                        serviceIntent.putExtra("extra_data_pkgname",       pkgName);
                        serviceIntent.putExtra("extra_data_is_update",     isUpdate);
                        ServiceStarter.start(aContext, serviceIntent);
                    }
                }
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                // Unlike mounting, unmounting is forwarded with start type -4 whenever a non-empty
                // path is present, regardless of any setting.
                if (data != null) {
                    final String dataPath = data.getPath();

                    if (dataPath != null && !"".equals(dataPath)) {
                        Intent stopScanIntent = new Intent(aContext, UltralightService.class);
                        stopScanIntent.putExtra("extra_data_starttype",  -4);
                        stopScanIntent.putExtra("extra_data_mountpoint", dataPath);
                        ServiceStarter.start(aContext, stopScanIntent);
                    }
                }
            } else if ("android.intent.action.PACKAGE_REMOVED".equals(action)
                    || "android.intent.action.PACKAGE_FULLY_REMOVED".equals(action)) {
                // During an update the system sends a removal with EXTRA_REPLACING set before the
                // matching add, so those removals are skipped and the add branch handles the
                // update.
                if (!aIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && data != null) {
                    String pkgName = data.getEncodedSchemeSpecificPart();
                    if (pkgName != null && !"".equals(pkgName)) {
                        Intent serviceIntent = new Intent(aContext, UltralightService.class);
                        serviceIntent.putExtra("extra_data_starttype", -3);
                        serviceIntent.putExtra("extra_data_pkgname", pkgName);
                        ServiceStarter.start(aContext, serviceIntent);
                    }
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Plugging in maps to start type -7 and unplugging to -8 inside sendPowerEvent.
                sendPowerEvent(aContext, true);
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                sendPowerEvent(aContext, false);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                sendStartType(aContext, -5);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                sendStartType(aContext, -6);
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // After boot, start type -10 is sent only when "ULSETT_a11" is enabled.
                if (ScanCore.getInstance() == null ? SettingsReader.getInstance(aContext).isEnabled("ULSETT_a11") : SettingsReader.getInstance().isEnabled("ULSETT_a11")) {
                    final Intent bootIntent = new Intent(aContext, UltralightService.class);
                    bootIntent.putExtra("extra_data_starttype", -10);
                    ServiceStarter.start(aContext, bootIntent);
                }
            }
        }
    }

    private static final void sendStartType(Context aContext, int aStartType) {
        // Shares the "ULSETT_a1" flag with the package-added branch, so disabling it also stops
        // screen events from reaching the service.
        if (ScanCore.getInstance() == null ? SettingsReader.getInstance(aContext).isEnabled("ULSETT_a1") : SettingsReader.getInstance().isEnabled("ULSETT_a1")) {
            Intent i = new Intent(aContext, UltralightService.class);
            i.putExtra("extra_data_starttype", aStartType);
            ServiceStarter.start(aContext, i);
        }
    }

    private static final void sendPowerEvent(Context aContext, boolean aPlugged) {
        // Same "ULSETT_a1" check as sendStartType, then picks -7 for plugged and -8 for unplugged.
        if (ScanCore.getInstance() == null ? SettingsReader.getInstance(aContext).isEnabled("ULSETT_a1") : SettingsReader.getInstance().isEnabled("ULSETT_a1")) {
            int startType = aPlugged ? -7 : -8;
            Intent i = new Intent(aContext, UltralightService.class);
            i.putExtra("extra_data_starttype", startType);
            ServiceStarter.start(aContext, i);
        }
    }
}
