package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The Eddystone configuration GATT service, through which the slots are read. featureCharacteristic is
 * its capabilities characteristic. The vendor's operation characteristic is not in the tree.
 */
public class FrameConstants {
    /**
     * All of these share one base UUID; only the second and third hex pairs differ.
     */
    public static final UUID frameService = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID featureCharacteristic = UUID.fromString("a3c87501-8ed3-4bdf-8a39-a01bebede295");
    /**
     * Per the Eddystone configuration service, this selects the slot that the per-slot
     * characteristics below read and write.
     */
    public static final UUID activeSlotCharacteristic = UUID.fromString("a3c87502-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID advIntervalCharacteristic = UUID.fromString("a3c87503-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID radioTxPowerCharacteristic = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID advTxPowerCharacteristic = UUID.fromString("a3c87505-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID slotDataCharacteristic = UUID.fromString("a3c8750a-8ed3-4bdf-8a39-a01bebede295");
    /** Not in the tree. */
    public static final UUID operationCharacteristic = null;
}
