package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources with the device's code for each: the code sent in a trigger command and read back in
 * the 0x18 reply, and the bit position in the 0x1C supported-types reply.
 */
public enum TriggerType {
    MOTION_DETECT(0), TEMPERATURE_ABOVE_ALARM(1), TEMPERATURE_BELOW_ALARM(2), HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4), LIGHT_ABOVE_ALRM(5), BTN_PUSH_EVT(6), BTN_RELEASE_EVT(7), BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9), BTN_TTAP_EVT(10), LIGHT_BELOW_ALARM(11), FORCE_ABOVE_ALRM(12), FORCE_BELOW_ALRM(13),
    /**
     * 0xFF lies outside the 0 to 16 codes, so it has no supported-types bit.
     */
    PIR_DETECT(14), TVOC_ABOVE_ALARM(15), TVOC_BELOW_ALARM(16), TRIGGER_SRC_NONE(0xFF);

    private final int value;

    /**
     * Codes are wire values; never renumber them.
     */
    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
