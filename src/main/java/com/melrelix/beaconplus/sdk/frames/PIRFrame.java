package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Infrared motion (PIR) sensor frame. No reading of it is used, so only its type is kept.
 */
public class PIRFrame extends MinewFrame {
    public PIRFrame() {
        setFrameType(FrameType.FramePIRSensor);
    }
}
