package com.melrelix.beaconplus.sdk.enums;

public enum FrameType {
    FrameUnknown, FrameNone, FrameUID, FrameURL, FrameiBeacon, FrameTLM, FrameHTSensor, FrameAccSensor,
    FrameLightSensor, FrameDeviceInfo, FrameConfig, FramePIRSensor, FrameTVOCSensor, FrameTempSensor,
    FrameForceSensor, FrameLineBeacon, FrameOTA;

    /**
     * A distinct number per type, used as a map key.
     */
    public int getValue() {
        // The ordinal shifts when constants are inserted or reordered, so append new types at the
        // end.
        return ordinal();
    }
}
