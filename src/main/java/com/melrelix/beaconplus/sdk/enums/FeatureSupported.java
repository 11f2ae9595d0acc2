/*
 * Four feature-support values, from NONE up to advertising plus tx power.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum FeatureSupported {
    NONE, ADV_SUPPORTED, TX_POWER_SUPPORTED, ADV_TX_POWER_SUPPORTED
}
