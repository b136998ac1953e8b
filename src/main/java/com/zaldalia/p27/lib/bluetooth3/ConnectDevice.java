/*
 * Manages one classic Bluetooth link held in blueCom: connecting closes any open link, then builds
 * and opens a new BlueCom with a timeout. sendData sends a command and waits for the reply, while
 * sendData_cancleTrans only sends; both re-check the link first and return quietly when it is
 * down. Static helpers give a big-endian int, a digit check and an XOR checksum.
 */
package com.zaldalia.p27.lib.bluetooth3;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCCharUtils;

import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ConnectDevice extends Thread {
    private static final String TAG = "ConnectDevice";

    // 本对象连接是否成功
    private boolean isConnecion = false;
    // 蓝牙连接对象
    private BlueCom blueCom = new BlueCom();
    // 接收数据
    private byte[] jieshou = new byte[5000];

    // 连接设备，先断开已有连接
    @SuppressWarnings("deprecation")
    public void connectDevice(String MAC, Context context, long outTime) {
        isConnecion = blueCom.isConnect();
        if (isConnecion) {
            DCCharUtils.showLogD(TAG, "connectDevice is connection begfore");
            blueCom.closeConn();
            DCCharUtils.showLogD(TAG, "connectDevice is connection after");
        }

        DCCharUtils.showLogD(TAG, "connectDevice::new BlueCom");
        // 得到连接
        blueCom = new BlueCom(MAC, context);
        isConnecion = blueCom.createConn(outTime);
    }

    // 连接设备，使用接收回调
    public void connectDevice(String MAC, posReceived list, long outTime) {
        isConnecion = blueCom.isConnect();
        if (isConnecion) {
            DCCharUtils.showLogD(TAG, "connectDevice is connection begfore");
            blueCom.closeConn();
            DCCharUtils.showLogD(TAG, "connectDevice is connection after");
        }
        // 得到连接
        blueCom = new BlueCom(MAC, list);
        isConnecion = blueCom.createConn(outTime);
    }

    // 往蓝牙发送命令并接收返回数据，超过200字节时分两包发送
    public byte[] sendData(byte[] orderStr, int outTime) {

        isConnecion = blueCom.isConnect();
        if (isConnecion) {
            if (orderStr == null) {
                return null;
            }
            DCCharUtils.showLogD(TAG, "orderStr::" + DCCharUtils.showResult16Str(orderStr));
            int c = 0;
            byte[] orderStrPacket0 = null;
            int datalength = 0;
            int offset = 0;
            datalength = orderStr.length;
            // Example: a 450-byte command sends bytes 0-199, then the remaining 250 from offset
            // 200 as one packet; only the first 200 are ever split off.
            if (datalength > 200) {
                orderStrPacket0 = new byte[200];
                System.arraycopy(orderStr, 0, orderStrPacket0, 0, 200);
                datalength = datalength - 200;
                offset = 200;
                c = blueCom.SendData(orderStrPacket0, outTime);
                DCCharUtils.showLogD(TAG, "c::" + c);
            }

            byte[] orderStrPacket1 = new byte[datalength];
            System.arraycopy(orderStr, offset, orderStrPacket1, 0, datalength);
            c = c + blueCom.SendData(orderStrPacket1, outTime);
            DCCharUtils.showLogD(TAG, "c::" + c);

            // The reply is returned only if the summed SendData results in c are positive and a
            // non-null array came back; otherwise the result is null, as when the link is down.
            jieshou = blueCom.ReceiveData_StopFlg();
            if (c > 0 && jieshou != null) {
                DCCharUtils.showLogD(TAG, "jieshou::"+DCCharUtils.showResult16Str(jieshou));
                return jieshou;
            }
        }
        return null;
    }

    // 只发送命令，不等待返回数据
    public void sendData_cancleTrans(byte[] orderStr, int outTime) {

        isConnecion = blueCom.isConnect();
        if (isConnecion) {
            if(orderStr == null){
                return ;
            }
            DCCharUtils.showLogD(TAG, "orderStr::" + DCCharUtils.showResult16Str(orderStr));
            int c = 0;
            byte[] orderStrPacket0 =null;
            int datalength=0;
            int offset=0;
            datalength = orderStr.length;
            if (datalength>200) {
                orderStrPacket0 = new byte[200];
                System.arraycopy(orderStr, 0, orderStrPacket0, 0, 200);
                datalength = datalength-200;
                offset = 200;
                c = blueCom.SendData(orderStrPacket0,outTime);
                DCCharUtils.showLogD(TAG, "c::" + c);
            }

            // Split as in sendData, but no reply is read; c is only logged.
            byte[] orderStrPacket1 = new byte[datalength];
            System.arraycopy(orderStr, offset, orderStrPacket1, 0, datalength);
            c = c + blueCom.SendData(orderStrPacket1,outTime);
            DCCharUtils.showLogD(TAG, "c::" + c);
        }
    }

    public boolean isDeviceConnected() {
        isConnecion = blueCom.isConnect();
        return isConnecion;
    }

    // 断开连接
    @SuppressWarnings("deprecation")
    public boolean disconnectDevice() {
        DCCharUtils.showLogD(TAG, "disconnectDevice before");

        // Receiving is stopped before the link closes, and the flag is then cleared, so false is
        // returned in every case.
        blueCom.killReceiveData_StopFlg();
        blueCom.closeConn();
        DCCharUtils.showLogD(TAG, "disconnectDevice after");
        isConnecion = false;
        return isConnecion;
    }

    // 获取蓝牙连接状态
    public int getConnectState() throws Exception {
        return blueCom.getState();
    }

    // 字节数组按大端转int
    public int ByteToInt1(byte[] b) {
        int mask = 0xff;
        int temp = 0;
        int n = 0;
        // Each byte shifts the result left 8 and ORs in its unsigned value: {0x01, 0x02} gives
        // 258. An empty array gives 0, and beyond four bytes only the last four remain.
        for (int i = 0; i < b.length; i++) {
            n <<= 8;
            temp = b[i] & mask;
            n |= temp;
        }
        return n;
    }

    // 判断字符串是否全为数字
    public static boolean isNumeric(String str) {
        // Empty is rejected here because [0-9]* would match it; "123" is true, "12a" false.
        if (!"".equals(str)) {
            Pattern pattern = Pattern.compile("[0-9]*");
            return pattern.matcher(str).matches();
        }
        return false;
    }

    // LRC校验值算法
    static byte LRC(byte[] b) {
        byte uchLRC = 0;
        // {0x01, 0x03} gives 0x02; an empty array gives 0.
        for (int i = 0; i < b.length; i++) {
            uchLRC ^= b[i];
        }
        return uchLRC;
    }

    public DcBleDevice getConnDevice() {

        DcBleDevice dcBleDevice = null;
        // Null unless a link is open; otherwise built from the name, address and RSSI that blueCom
        // reports.
        if (blueCom.isConnect()) {
            dcBleDevice = new DcBleDevice(blueCom.getBlueName(),
                    blueCom.getBlueAddress(), blueCom.getBlueRssi()
            );
        }

        return dcBleDevice;
    }

}
