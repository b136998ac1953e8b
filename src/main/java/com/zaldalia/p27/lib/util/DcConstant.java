/*
 * Holds one process-wide mutable string, null until some code assigns it.
 */
package com.zaldalia.p27.lib.util;

public class DcConstant {

    // 刷卡返回的MAC密钥
    public static String MACKey = null;
}
