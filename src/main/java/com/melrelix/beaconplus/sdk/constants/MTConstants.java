package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The encrypted command channel and system-info key as the configuration calls name them. The three
 * vendor command headers are not in the tree.
 */
public class MTConstants {
    /**
     * These copy ConnectionConstants, so they are null exactly when those are.
     */
    public static final UUID SERVICE_UUID = ConnectionConstants.connectService;
    public static final UUID CHARACTERISTIC_UUID = ConnectionConstants.connectCharacteristic;
    /**
     * Same text as ConnectionConstants.modelKey.
     */
    public static final String KEY_MODEL = ConnectionConstants.modelKey;
    /** Not in the tree. */
    public static final byte[] CONNECTABLE_COMMAND = null;
    /** Not in the tree. */
    public static final byte[] OTA_COMMAND = null;
    /** Not in the tree. */
    public static final byte[] RESET_COMMAND = null;
}
