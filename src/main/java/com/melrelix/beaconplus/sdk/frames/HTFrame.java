package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Humidity and temperature sensor frame. No reading of it is used, so only its type is kept.
 */
public class HTFrame extends MinewFrame {
    public HTFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameHTSensor);
    }
}
