package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * One advertising frame, seen in an advertisement or read from a slot of a connected device. The base
 * class keeps the slot parameters; subclasses decode the frame content they know.
 */
public class MinewFrame {
    /**
     * Stays FrameUnknown unless a subclass constructor sets a type.
     */
    private FrameType frameType = FrameType.FrameUnknown;
    private int curSlot;
    private int advInterval;
    private int radiotxPower;
    private int advtxPower;

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    /**
     * @param frame another frame; the base class compares the frame types only
     */
    public boolean isaSameFrame(MinewFrame frame) {
        // A null frame never matches; subclasses add identifier checks on top.
        return frame != null && frame.frameType == frameType;
    }

    /**
     * @param serviceData the advertisement's service data as hex text, or null
     */
    public void updateValueWithData(String serviceData) {
    }

    /**
     * @param slot the values read from one slot: radio tx power (signed dBm), advertised tx power
     *             (signed dBm), advertising interval (ms, big-endian) and slot data
     */
    public void updateConnectionValue(byte[][] slot) {
        // One byte is sign-extended: 0xFC gives -4 dBm. Only byte 0 of each value is read.
        radiotxPower = slot[0][0];
        advtxPower = slot[1][0];
        // Two bytes {0x03, 0xE8} give 1000 ms.
        advInterval = Tools.toInt(slot[2]);
    }
}
