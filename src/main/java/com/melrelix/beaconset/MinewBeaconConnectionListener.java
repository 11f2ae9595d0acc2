/*
 * Callbacks of one beacon connection: the outcome of a settings write and each state change.
 */
package com.melrelix.beaconset;

public interface MinewBeaconConnectionListener {
    void onWriteSettings(MinewBeaconConnection connection, boolean success);

    void onChangeState(MinewBeaconConnection connection, ConnectionState state);
}
