package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Temperature sensor frame. No reading of it is used, so only its type is kept.
 */
public class TemperatureFrame extends MinewFrame {
    public TemperatureFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameTempSensor);
    }
}
