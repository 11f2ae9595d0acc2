/*
 * Bytes received over the device connection, and whether a write succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] data);

    void onWriteData(boolean success);
}
