/*
 * Two outcomes of a connection attempt: connected, or it failed.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum ConnectState {
    ConnectionStateConnected, ConnectionStateConnectFailed
}
