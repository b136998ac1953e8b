/*
 * Builds outgoing reader frames and encodes amounts and PIN blocks. getOrder produces the layout
 * that BlueCom.takeFrame parses. Each CMD_ array supplies the two command bytes that open the
 * body.
 */
package com.zaldalia.p27.lib.util;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

// 组包: STX | LEN(2字节大端) | CMD(2字节) 参数 | ETX | LRC(LEN到ETX的异或)
public class DCPackageOrder {

    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    public static final byte[] CMD_DEVICE_INFO = {(byte) 0xA1, 0x01};
    public static final byte[] CMD_BATTERY = {(byte) 0xA1, 0x02};
    public static final byte[] CMD_SWIPER = {(byte) 0xA2, 0x01};
    public static final byte[] CMD_CARD_NUMBER = {(byte) 0xA2, 0x02};
    public static final byte[] CMD_PBOC_TRANS = {(byte) 0xA3, 0x01};
    public static final byte[] CMD_RFID_TRANS = {(byte) 0xA3, 0x02};
    public static final byte[] CMD_KEYPAD_PIN = {(byte) 0xA4, 0x01};
    public static final byte[] CMD_ENCRYPT_PIN = {(byte) 0xA4, 0x02};
    public static final byte[] CMD_LOAD_WORK_KEY = {(byte) 0xA5, 0x01};
    public static final byte[] CMD_CALC_MAC = {(byte) 0xA5, 0x02};
    public static final byte[] CMD_CANCLE = {(byte) 0xA6, 0x01};

    // 无卡号PIN格式: "0" + PIN长度 + PIN, 补F到16位
    public static String getPinBlockNoPan(String pin) {
        // For example, "1234" becomes "041234FFFFFFFFFF"; the length digit is written in hex.
        StringBuilder sb = new StringBuilder("0" + Integer.toHexString(pin.length()).toUpperCase() + pin);
        while (sb.length() < 16) {
            sb.append('F');
        }
        return sb.toString();
    }

    // 金额(元)转6字节BCD(分)
    public static byte[] getAmount(String amount) {
        // For example, "25.50" gives 2550 cents, then "000000002550", then bytes 00 00 00 00 25
        // 50; digits past the cents are cut off.
        long cents = new BigDecimal(amount).movePointRight(2).longValue();
        return DCCharUtils.hexString2ByteArray(String.format("%012d", cents));
    }

    // 命令码加参数组成一帧
    public static byte[] getOrder(byte[] cmd, byte[]... params) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(cmd, 0, cmd.length);
        for (byte[] param : params) {
            // null params are skipped, so optional fields can be passed as null.
            if (param != null) {
                body.write(param, 0, param.length);
            }
        }
        int len = body.size();
        byte[] frame = new byte[len + 5];
        frame[0] = STX;
        // The length counts only the command and parameter bytes, not STX, ETX or LRC.
        frame[1] = (byte) (len >> 8);
        frame[2] = (byte) len;
        System.arraycopy(body.toByteArray(), 0, frame, 3, len);
        frame[len + 3] = ETX;
        // frame[len + 4] starts at 0 and XORs in bytes 1 through len + 3; CMD_DEVICE_INFO alone
        // gives 02 00 02 A1 01 03 A1.
        for (int i = 1; i < len + 4; i++) {
            frame[len + 4] ^= frame[i];
        }
        return frame;
    }
}
