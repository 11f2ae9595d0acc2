/*
 * Firmware (OTA) write callback, with a flag that tells whether writing finished.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface WriteOTAListener {
    void onWriteOTA(boolean finish);
}
