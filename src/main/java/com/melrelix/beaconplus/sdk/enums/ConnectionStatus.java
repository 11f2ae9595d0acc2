package com.melrelix.beaconplus.sdk.enums;

/**
 * Steps of the connection handshake, in the order ConnectService runs them, then the two end states.
 */
public enum ConnectionStatus {
    /**
     * Keep the constants in handshake order when adding steps.
     */
    CONNECTING, CONNECTED, READINGINFO, DEVICEVALIDATING, PASSWORDVALIDATING, SYNCHRONIZINGTIME,
    READINGCONNECTABLE, READINGFEATURE, READINGFRAMES, READINGTRIGGERS, READINGSENSORS, COMPLETED,
    CONNECTFAILED, DISCONNECTED
}
