package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * The vendor's device-info frame (name and battery). Its layout is not in the tree.
 */
public class DeviceInfoFrame extends MinewFrame {
    /**
     * Public fields that nothing here sets; they start as null and 0.
     */
    public String name;
    public int battery;

    public DeviceInfoFrame() {
        setFrameType(FrameType.FrameDeviceInfo);
    }
}
