package com.ble.api;

/**
 * Stand-in for the BLE library's hex helper.
 */
public class DataUtil {

    /**
     * "A501FF" to {0xA5, 0x01, 0xFF}. An odd last digit is dropped.
     */
    public static byte[] hexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * {0xA5, 0x01} to "A501".
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
