package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Light sensor frame. No reading of it is used, so only its type is kept.
 */
public class LightFrame extends MinewFrame {
    public LightFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameLightSensor);
    }
}
