package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Recognises frames and builds slot data. Eddystone UID, URL and TLM and Apple's iBeacon are
 * recognised by their public layouts. The layouts of the vendor's own frames and slot writes (iBeacon
 * slot, device info, sensors, multi-package data) are not in the tree: those frames read as
 * FrameUnknown, and building their slot data throws.
 */
public class FrameUtils {
    /**
     * The index is the Eddystone URL scheme byte, so the order must not change.
     */
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * The index is the Eddystone expansion code from 0 to 13, so the order must not change. Longer
     * forms come first.
     */
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};
    /**
     * Command of the encrypted channel that reads and writes the LINE Beacon keys; its first payload
     * byte is 0 (write hwid and vendor key), 1 (read them), 2 (write lot key) or 3 (read it).
     */
    private static final byte LINE_BEACON_COMMAND = 0x29;

    public static FrameType getFrameType(byte[] scanRecord) {
        JSONObject adv = Tools.decodeAdvData(scanRecord);
        String serviceData = adv.optString("serviceData");
        // "AAFE" is the Eddystone service UUID 0xFEAA in byte order. Hex characters 4-5 hold the
        // frame type, so at least 10 characters are needed.
        if (serviceData.startsWith("AAFE") && serviceData.length() >= 10) {
            switch (serviceData.substring(4, 6)) {
                case "00":
                    // A UID frame needs 40 hex characters, or 20 bytes: the UUID, type, TX power,
                    // a 10-byte namespace and a 6-byte instance.
                    return serviceData.length() >= 40 ? FrameType.FrameUID : FrameType.FrameUnknown;
                case "10":
                    return FrameType.FrameURL;
                case "20":
                    return FrameType.FrameTLM;
                default:
                    return FrameType.FrameUnknown;
            }
        }
        // This is Apple's company id 0x004C in byte order, then iBeacon type 0x02 and length 0x15.
        // Then come 21 bytes in upper-case hex: a 16-byte UUID, major, minor and TX power.
        if (adv.optString("manufacturerData").matches("4C000215[0-9A-F]{42}")) {
            return FrameType.FrameiBeacon;
        }
        return FrameType.FrameUnknown;
    }

    /**
     * @param slotData the value of an Eddystone ADV slot data read: empty for an empty slot, else the
     *                 frame type byte first
     */
    public static FrameType getConnectedFrameType(byte[] slotData) {
        if (slotData == null || slotData.length == 0) {
            return FrameType.FrameNone;
        }
        switch (slotData[0]) {
            case 0x00:
                return FrameType.FrameUID;
            case 0x10:
                return FrameType.FrameURL;
            case 0x20:
                return FrameType.FrameTLM;
            default:
                return FrameType.FrameUnknown;
        }
    }

    /**
     * @return the expanded URL of an Eddystone URL scheme byte and encoded URL from data[offset], or
     * null for an unknown scheme
     */
    public static String decodeUrl(byte[] data, int offset) {
        // Masking with 0xFF makes bytes of 0x80 and above count as unknown schemes instead of
        // negative indexes.
        if (data.length <= offset || (data[offset] & 0xFF) >= URL_SCHEMES.length) {
            return null;
        }
        StringBuilder url = new StringBuilder(URL_SCHEMES[data[offset]]);
        for (int i = offset + 1; i < data.length; i++) {
            // Codes 0 to 13 expand; any other byte is appended as one character.
            url.append(data[i] >= 0 && data[i] < URL_EXPANSIONS.length ? URL_EXPANSIONS[data[i]] : (char) data[i]);
        }
        return url.toString();
    }

    /**
     * @return the commands that read the LINE Beacon hwid with vendor key, and the lot key
     */
    public static byte[][] readlineBeaconSlotData() {
        // Payload bytes 1 and 3 are the read forms of commands 0 and 2.
        return new byte[][]{Tools.getWriteData(LINE_BEACON_COMMAND, new byte[]{1}),
                Tools.getWriteData(LINE_BEACON_COMMAND, new byte[]{3})};
    }

    /**
     * @return the commands that write the LINE Beacon hwid (5 bytes) with vendor key (4 bytes), and the
     * lot key (8 bytes), all given as hex text
     */
    public static byte[][] buildNewlineBeaconSlotData(String hwid, String vendorKey, String lotKey) {
        // A 10-character hwid and an 8-character vendor key give 9 bytes, so the first command
        // carries 10 payload bytes. A 16-character lot key gives 8 bytes, so the second carries 9.
        // Lengths are not checked.
        return new byte[][]{
                Tools.getWriteData(LINE_BEACON_COMMAND, Tools.byteMerger(new byte[]{0}, AESTools.toByte(hwid + vendorKey))),
                Tools.getWriteData(LINE_BEACON_COMMAND, Tools.byteMerger(new byte[]{2}, AESTools.toByte(lotKey)))};
    }

    /**
     * Eddystone UID slot data: frame type 0x00, namespace, instance.
     */
    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        // A 20-character namespace and a 12-character instance give 17 bytes with the type byte.
        // Lengths are not checked.
        return Tools.byteMerger(new byte[]{0x00}, AESTools.toByte(namespaceId + instanceId));
    }

    /**
     * Eddystone URL slot data: frame type 0x10, URL scheme, URL with the Eddystone expansions.
     */
    public static byte[] buildNewUrlSlotData(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        int i = 0;
        for (int s = 0; s < URL_SCHEMES.length; s++) {
            if (url.startsWith(URL_SCHEMES[s])) {
                out.write(s);
                i = URL_SCHEMES[s].length();
                break;
            }
        }
        next:
        while (i < url.length()) {
            for (int e = 0; e < URL_EXPANSIONS.length; e++) {
                if (url.startsWith(URL_EXPANSIONS[e], i)) {
                    out.write(e);
                    i += URL_EXPANSIONS[e].length();
                    continue next;
                }
            }
            // ByteArrayOutputStream.write keeps only the low 8 bits of each character.
            out.write(url.charAt(i++));
        }
        return out.toByteArray();
    }

    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int advTxPower) {
        throw new UnsupportedOperationException("iBeacon slot layout not known");
    }

    public static byte[] buildNewDeviceInfoSlotData() {
        throw new UnsupportedOperationException("device info slot layout not known");
    }

    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        throw new UnsupportedOperationException(frameType + " slot layout not known");
    }

    public static byte[][] buildMultiPackageSlotData(byte[] data, byte head, byte tail) {
        throw new UnsupportedOperationException("multi-package layout not known");
    }
}
