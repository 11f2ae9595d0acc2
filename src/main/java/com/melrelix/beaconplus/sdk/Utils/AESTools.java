/*
 * Encrypts and decrypts raw byte arrays with AES in ECB mode without padding, using the raw key
 * bytes as given, and converts between bytes and uppercase hex strings. With no padding, the input
 * to encrypt or decrypt must be a multiple of 16 bytes, or doFinal throws
 * IllegalBlockSizeException.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/NOPadding 方式来加密
 */
public class AESTools {





    /**
     * byte to hexstring
     */
    private static void appendHex(StringBuffer buf, byte b) {
        String hex = "0123456789ABCDEF";
        // The mask after the shift strips sign extension: byte 0xFF shifts to -1, and & 0x0f gives
        // 15, which maps to 'F'.
        buf.append(hex.charAt((b >> 4) & 0x0f)).append(hex.charAt(b & 0x0f));
    }

    /**
     * decrypt
     */
    public static byte[] decrypt(byte[] rawKey, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(clear);
        return decrypted;
    }

    /**
     * encrypt
     */
    public static byte[] encrypt(byte[] rawKey, byte[] result) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(result);
        return encrypted;
    }

    /**
     * hexString to text
     */
    public static String fromHex(String hex) {
        // Decodes the bytes with the platform default charset.
        return new String(toByte(hex));
    }

    /**
     * hexString to byte
     */
    public static byte[] toByte(String hexStr) {
        // An odd-length string drops its last character: "ABC" yields one byte. "FF" parses to
        // 255, and byteValue turns it into -1.
        byte[] b = new byte[hexStr.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = Integer.valueOf(hexStr.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return b;
    }

    public static String toHex(String txt) {
        // Encodes with the platform default charset.
        return toHex(txt.getBytes());
    }

    /**
     * byte to hexString
     */
    public static String toHex(byte[] buf) {
        // A null array yields the empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
}
