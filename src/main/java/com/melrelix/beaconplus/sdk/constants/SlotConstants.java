package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * The same Eddystone configuration service as FrameConstants, as the configuration calls name it, plus
 * its factory reset characteristic.
 */
public class SlotConstants {
    /**
     * These alias FrameConstants, so any change belongs there.
     */
    public static final UUID SERVICE_UUID = FrameConstants.frameService;
    public static final UUID ACTIVE_SLOT_UUID = FrameConstants.activeSlotCharacteristic;
    public static final UUID ADV_INTERVAL_UUID = FrameConstants.advIntervalCharacteristic;
    public static final UUID RADIO_TX_POWER_UUID = FrameConstants.radioTxPowerCharacteristic;
    public static final UUID ADV_TX_POWER_UUID = FrameConstants.advTxPowerCharacteristic;
    public static final UUID SLOT_DATA_UUID = FrameConstants.slotDataCharacteristic;
    /**
     * The only UUID here not taken from FrameConstants; it uses the same base as the service.
     */
    public static final UUID RESET_UUID = UUID.fromString("a3c8750b-8ed3-4bdf-8a39-a01bebede295");
}
