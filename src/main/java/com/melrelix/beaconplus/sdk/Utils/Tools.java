package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconset.utils.HexUtils;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class Tools {
    /**
     * One shared SecureRandom supplies every padding byte.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Advertising data as hex text; see HexUtils.parseAdvertisement.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        return HexUtils.parseAdvertisement(scanRecord);
    }

    /**
     * One command block of the encrypted channel: byte 1 is the length of command and payload, byte 2
     * the command, the payload follows, and random bytes fill the block up to a multiple of 16 (one AES
     * block for every command but long passwords). Byte 0 is left 0: the tree gives no value for it.
     */
    public static byte[] getWriteData(byte cmd, byte[] payload) {
        // Size rounds 3 header bytes plus the payload up to whole 16-byte blocks. A 5-byte payload
        // gives (8+15)/16*16 = 16, and a 14-byte payload gives 32.
        byte[] data = ranDomBytes((payload.length + 3 + 15) / 16 * 16);
        data[0] = 0;
        // Counts the command byte too, so a 5-byte payload stores 6.
        data[1] = (byte) (payload.length + 1);
        data[2] = cmd;
        System.arraycopy(payload, 0, data, 3, payload.length);
        return data;
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int bytesToInt(byte[] bytes) {
        // Reads the first four bytes as a signed big-endian int; fewer than four throws.
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static int bytesToInt2(byte[] bytes) {
        // Only the first two bytes count; {0x01, 0x02} gives 258.
        return (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
    }

    /**
     * Unsigned big-endian value of any number of bytes.
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Past four bytes the oldest shift out of the int; {0x03, 0xE8} gives 1000.
            value = value << 8 | b & 0xFF;
        }
        return value;
    }

    public static byte[] toTwoByteArray(int value) {
        // Keeps the low 16 bits only: 258 gives {0x01, 0x02}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] hexStringToByte(String hex) {
        return AESTools.toByte(hex);
    }

    public static String bytesToHexString(byte[] bytes) {
        return AESTools.toHex(bytes);
    }

    public static byte[] ranDomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Drops the system's cached GATT database of the device (BluetoothGatt.refresh, hidden API), so the
     * next connection discovers the services again.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Reflection: any failure, including a missing method, returns false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }
}
