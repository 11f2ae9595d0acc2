/*
 * Three values of a device's connectable setting: NONE, NO and YES.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_NONE, CONNECTABLE_NO, CONNECTABLE_YES
}
