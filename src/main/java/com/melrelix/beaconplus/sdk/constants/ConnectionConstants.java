package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * GATT identifiers and keys of the connection handshake. The system-info group is the Bluetooth SIG
 * Device Information service and notifyDescriptor the SIG client characteristic configuration
 * descriptor. The vendor's command service and characteristic and its two shared AES keys are not in
 * the tree: they have no value here, so the service check after discovery fails the connection.
 */
public class ConnectionConstants {
    /**
     * These are SIG 16-bit UUIDs written out on the Bluetooth base UUID.
     */
    public static final UUID systemInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID manufacturerCharacteristic = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID modelCharacteristic = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID serialCharacteristic = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID hardwareCharacteristic = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID firmwareCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID softwareCharacteristic = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * This is the client characteristic configuration descriptor; per the standard, writing 0x0001
     * to it enables notifications.
     */
    public static final UUID notifyDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Not in the tree. */
    public static final UUID connectService = null;
    /** Not in the tree. */
    public static final UUID connectCharacteristic = null;
    /** Not in the tree. */
    public static final byte[] baseVersionKey = null;
    /** Not in the tree. */
    public static final byte[] newVersionKey = null;
    /**
     * The shared key of the current connection, chosen from the firmware version.
     */
    public static byte[] currentKey;

    /**
     * These key names pair with the six system-info characteristics above, in the same order.
     */
    public static final String manufacturerKey = "manufacturer";
    public static final String modelKey = "model";
    public static final String serialKey = "serial";
    public static final String hardwareKey = "hardware";
    public static final String firmwareKey = "firmware";
    public static final String softwareKey = "software";
}
