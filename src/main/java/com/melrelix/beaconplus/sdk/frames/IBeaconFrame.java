package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * iBeacon. The vendor's layout of its iBeacon service data and slot data is not in the tree, so the
 * identifiers stay unset and checkWriteData refuses a write.
 */
public class IBeaconFrame extends MinewFrame {
    private String uuid;
    private int major;
    private int minor;

    public IBeaconFrame() {
        setFrameType(FrameType.FrameiBeacon);
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Major and minor read 0 while unset.
     */
    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public boolean checkWriteData() {
        // Only uuid is checked; major and minor are not.
        return uuid != null;
    }
}
