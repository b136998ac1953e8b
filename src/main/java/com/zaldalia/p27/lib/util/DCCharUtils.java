/*
 * Logging wrappers that print a null message as "null", plus conversions between byte arrays and
 * upper-case hex strings, which BlueManager uses for TLV values.
 */
package com.zaldalia.p27.lib.util;

import android.util.Log;

public class DCCharUtils {

    public static void showLogD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showLogI(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    // msg may be null, as when it is an exception's getMessage()
    public static void showLogE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    // 字节数组转大写十六进制字符串
    public static String showResult16Str(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Two digits per byte; for example, {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    // 十六进制字符串转字节数组
    public static byte[] hexString2ByteArray(String hex) {
        // Each pair of characters is parsed in base 16, and an odd trailing character is ignored,
        // so "ABC" gives {(byte) 0xAB}.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
