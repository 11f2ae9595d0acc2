package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Acceleration sensor frame. No reading of it is used, so only its type is kept.
 */
public class AccFrame extends MinewFrame {
    public AccFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameAccSensor);
    }
}
