/*
 * Whether the device asks for a password: required or not.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum PasswordState {
    PASSWORD_REQUIRE, PASSWORD_NO
}
