package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Force sensor frame. No reading of it is used, so only its type is kept.
 */
public class ForceFrame extends MinewFrame {
    public ForceFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameForceSensor);
    }
}
