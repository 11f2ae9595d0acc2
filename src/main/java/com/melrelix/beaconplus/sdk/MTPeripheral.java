package com.melrelix.beaconplus.sdk;

/**
 * One scanned device: what it advertises, and its connection once connected.
 */
public class MTPeripheral {
    /**
     * Both handlers exist from construction, but the fields are public and not final.
     */
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();
}
