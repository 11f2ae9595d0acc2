package com.melrelix.beaconset.util;

import java.util.UUID;

/**
 * Services and characteristics of the beacon. The battery and device information ones are the
 * Bluetooth SIG's. The vendor's beacon and accredit services and their characteristics are not in the
 * tree: they have no value here, so a connection is made and discovered but never accredited or read.
 */
public class GattUuids {
    /**
     * SIG 16-bit UUIDs on the Bluetooth base UUID: 0x180F is written
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * The Battery Level characteristic holds one byte, 0 to 100 percent.
     */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Its string characteristics below correspond to MinewBeaconSetting's public fields.
     */
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public static final UUID CERT_DATA = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

    // Not in the tree:
    public static final UUID BEACON_SERVICE = null;
    public static final UUID ACCREDIT_SERVICE = null;
    public static final UUID ACCREDIT_CHARACTERISTIC = null;
    public static final UUID BEACON_UUID = null;
    public static final UUID MAJOR = null;
    public static final UUID MINOR = null;
    public static final UUID CALIBRATED_TX_POWER = null;
    public static final UUID TX_POWER = null;
    public static final UUID BROADCAST_INTERVAL = null;
    public static final UUID DEVICE_ID = null;
    public static final UUID DEVICE_NAME = null;
    public static final UUID PASSWORD = null;
    public static final UUID MODE = null;
    public static final UUID SAVE_SETTINGS = null;
}
