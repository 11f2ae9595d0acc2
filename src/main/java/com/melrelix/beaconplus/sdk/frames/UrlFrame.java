package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Eddystone-URL: the compressed URL, kept expanded.
 */
public class UrlFrame extends MinewFrame {
    private String urlString;

    public UrlFrame() {
        setFrameType(FrameType.FrameURL);
    }

    public String getUrlString() {
        return urlString;
    }

    public boolean checkWriteData() {
        // Only http or https with something after the scheme passes.
        return urlString != null && urlString.matches("https?://.+");
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // The cast follows the type check in super; two unset URLs compare equal.
        return super.isaSameFrame(frame) && String.valueOf(urlString).equals(((UrlFrame) frame).urlString);
    }

    /**
     * Service data: UUID FEAA (2 bytes), frame type 0x10, tx power, URL scheme, encoded URL.
     */
    @Override
    public void updateValueWithData(String serviceData) {
        // This is a byte offset: 4 skips the UUID, type and tx power, so decoding starts at the
        // scheme.
        urlString = FrameUtils.decodeUrl(AESTools.toByte(serviceData), 4);
    }

    /**
     * Slot data: frame type 0x10, tx power, URL scheme, encoded URL.
     */
    @Override
    public void updateConnectionValue(byte[][] slot) {
        super.updateConnectionValue(slot);
        if (slot[3] != null) {
            // Offset 2 skips type and tx power; null slot data keeps the previous URL.
            urlString = FrameUtils.decodeUrl(slot[3], 2);
        }
    }
}
