package com.melrelix.beaconplus.sdk.services;

import android.app.Activity;
import android.content.Intent;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU service that MTOTAManager starts to upload firmware.
 */
public class DfuService extends DfuBaseService {

    /**
     * The DFU notification opens the host app at its launcher activity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // that NullPointerException is caught below.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // asSubclass throws ClassCastException when the launcher class is not an Activity,
            // which is also caught.
            return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            // The notification then has no target activity.
            return null;
        }
    }
}
