package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * TVOC (air quality) sensor frame. No reading of it is used, so only its type is kept.
 */
public class TvocFrame extends MinewFrame {
    public TvocFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameTVOCSensor);
    }
}
