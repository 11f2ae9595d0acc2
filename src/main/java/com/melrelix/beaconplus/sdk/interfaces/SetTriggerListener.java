/*
 * Outcome of writing a slot trigger: a success flag plus an MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

public interface SetTriggerListener {
    void onSetTrigger(boolean success, MTException exception);
}
