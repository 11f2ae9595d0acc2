package com.melrelix.beaconset.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class HexUtils {

    /**
     * @return the bytes as upper-case hex text
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X formats a negative byte as two digits: (byte) 0xAB gives AB, not FFFFFFAB. An
            // empty array gives "", and null throws NullPointerException.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /**
     * Reads the AD structures of an advertisement with its scan response, as hex text:
     * "serviceUUIDs" the 16-bit service UUIDs (as written, e.g. "FEAA"), "serviceData" the 16-bit
     * UUID service data (UUID bytes first, in air order), "manufacturerData" the manufacturer data
     * (company id first, in air order) and "txPowerLevel"; a key is absent when the record has none.
     */
    public static JSONObject parseAdvertisement(byte[] scanRecord) {
        JSONObject adv = new JSONObject();
        JSONArray uuids = new JSONArray();
        try {
            for (int i = 0; scanRecord != null && i < scanRecord.length; ) {
                // Each AD structure is a length byte, then a type byte and data; the length counts
                // the type byte. For example, 03 03 AA FE has length 3, type 0x03 and data AA FE,
                // and the next structure starts at i + 4.
                int length = scanRecord[i] & 0xFF;
                // Stops at a zero length (padding) or at a structure that would run past the
                // record's end. What was read so far is kept.
                if (length == 0 || i + length >= scanRecord.length) {
                    break;
                }
                // The data spans i + 2 up to i + length inclusive; a length of 1 gives empty data.
                byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
                switch (scanRecord[i + 1] & 0xFF) {
                    // Incomplete and complete 16-bit UUID lists are merged into one array.
                    case 0x02:
                    case 0x03:
                        // The 16-bit UUIDs arrive little-endian, and swapping gives the written
                        // form: AA FE becomes FEAA. An odd trailing byte is ignored.
                        for (int j = 0; j + 1 < data.length; j += 2) {
                            uuids.put(bytesToHexString(new byte[]{data[j + 1], data[j]}));
                        }
                        break;
                    case 0x0A:
                        adv.put("txPowerLevel", bytesToHexString(data));
                        break;
                    // put replaces the earlier value, so only the last service data, manufacturer
                    // data or tx power structure is kept.
                    case 0x16:
                        adv.put("serviceData", bytesToHexString(data));
                        break;
                    case 0xFF:
                        adv.put("manufacturerData", bytesToHexString(data));
                        break;
                    default:
                        break;
                }
                // Skips the length byte plus length bytes.
                i += length + 1;
            }
            if (uuids.length() > 0) {
                adv.put("serviceUUIDs", uuids);
            }
        } catch (JSONException e) {
        }
        // Null or empty input gives an empty object.
        return adv;
    }
}
