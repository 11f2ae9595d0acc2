package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * LINE Beacon slot; its hwid and keys are read over the encrypted channel after the slots.
 */
public class LineBeaconFrame extends MinewFrame {
    /**
     * These are null until set and are stored as given, with no format check.
     */
    private String hwid;
    private String vendorKey;
    private String lotKey;

    public LineBeaconFrame() {
        setFrameType(FrameType.FrameLineBeacon);
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getLotKey() {
        return lotKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }
}
