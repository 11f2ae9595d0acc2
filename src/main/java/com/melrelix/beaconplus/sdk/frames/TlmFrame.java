package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Eddystone-TLM (telemetry) frame. No reading of it is used, so only its type is kept.
 */
public class TlmFrame extends MinewFrame {
    public TlmFrame() {
        // Fixes the type that isaSameFrame compares.
        setFrameType(FrameType.FrameTLM);
    }
}
