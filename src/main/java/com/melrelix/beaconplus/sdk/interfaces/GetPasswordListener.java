/*
 * Answers PASSWORDVALIDATING: the caller passes the device password back through getPassword.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface GetPasswordListener {
    void getPassword(String password);
}
