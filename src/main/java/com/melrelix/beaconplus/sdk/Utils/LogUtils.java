/*
 * Error logging to Android's Log, with the fixed tag BeaconPlus or a caller's tag.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "BeaconPlus";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
