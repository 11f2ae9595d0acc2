/*
 * The four stages a beacon connection reports through its listener.
 */
package com.melrelix.beaconset;

public enum ConnectionState {
    BeaconStatus_Connecting, BeaconStatus_Connected, BeaconStatus_Disconnect, BeaconStatus_ConnectFailed
}
