/*
 * Completion of one operation: a success flag plus an MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface MTCOperationCallback {
    void onOperation(boolean success, MTException exception);
}
