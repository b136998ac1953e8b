/*
 * Keeps one classic Bluetooth RFCOMM link to a reader and turns its byte stream into frames.
 * createConn starts a daemon thread that connects and then stays in readFrames until state leaves
 * STATE_CONNECTED. The volatile state field is the only signal between that thread and callers.
 * Each complete frame goes to the posReceived callback and into a queue. ReceiveData_StopFlg takes
 * one frame per call, within the deadline set by the last SendData. takeFrame is static and the
 * BLE code uses it too, so both transports split frames the same way.
 */
package com.zaldalia.p27.lib.bluetooth3;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// 经典蓝牙(SPP)连接: 一个读线程按帧接收, 交给回调或等待中的 ReceiveData_StopFlg
@SuppressLint("MissingPermission")
public class BlueCom {
    private static final String TAG = "BlueCom";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private String mac;
    private Context context;
    private posReceived received;

    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    // 扫描时 ACTION_FOUND 报告的信号强度
    private volatile int rssi;

    /**
     * Frames stay here until ReceiveData_StopFlg takes them; this class never clears the queue.
     */
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    /**
     * Set by killReceiveData_StopFlg to end a pending receive; SendData resets it so each new
     * command can wait again.
     */
    private volatile boolean killed = false;
    /**
     * Absolute time in ms, set by SendData; it is 0 before the first send, so a receive before any
     * send returns null at once.
     */
    private volatile long deadline = 0;

    /**
     * Registered only by the (mac, Context) constructor; it keeps the RSSI of discovery results
     * whose address matches mac, compared case-insensitively, and ignores other devices.
     */
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (found != null && found.getAddress().equalsIgnoreCase(mac)) {
                // Short.MIN_VALUE is the value when the intent has no RSSI extra.
                rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            }
        }
    };

    public BlueCom() {
    }

    public BlueCom(String mac, Context context) {
        this.mac = mac;
        this.context = context;
        // closeConn unregisters this receiver once and then drops the Context.
        context.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    /**
     * No receiver is registered here, so getBlueRssi stays 0 for objects built this way; frames go
     * to received as well as to the queue.
     */
    public BlueCom(String mac, posReceived received) {
        this.mac = mac;
        this.received = received;
    }

    // 建立连接, 最多等待 outTime 毫秒
    public boolean createConn(long outTime) {
        // Set before the thread starts so the wait loop below does not exit at once; the thread
        // checks it again after connect() to learn whether createConn has already given up.
        state = BluetoothProfile.STATE_CONNECTING;
        Thread connector = new Thread(new Runnable() {
            public void run() {
                try {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    device = adapter.getRemoteDevice(mac);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    adapter.cancelDiscovery();
                    // connect() blocks this thread, not the caller; if createConn times out,
                    // closeConn closes the socket, which makes a blocked connect() throw and the
                    // thread end.
                    socket.connect();
                    out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        state = BluetoothProfile.STATE_CONNECTED;
                        readFrames(in);
                    } else {
                        // createConn gave up waiting: the late link is not kept
                        socket.close();
                    }
                } catch (IOException | RuntimeException e) {
                    DCCharUtils.showLogE(TAG, "createConn::" + e.getMessage());
                }
                // Reached after any failure and whenever readFrames returns, so isConnect turns
                // false once the reading thread ends.
                state = BluetoothProfile.STATE_DISCONNECTED;
            }
        });
        connector.setDaemon(true);
        connector.start();
        // Polls state every 5 ms until the thread leaves CONNECTING or outTime passes; for
        // example, outTime 3000 allows about 600 checks.
        long end = System.currentTimeMillis() + outTime;
        while (state == BluetoothProfile.STATE_CONNECTING && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        // closeConn sets DISCONNECTED, so a connect that finishes late is closed by the thread; it
        // also unregisters the RSSI receiver.
        if (!isConnect()) {
            closeConn();
        }
        return isConnect();
    }

    // 连接期间一直读取, 每个完整的帧交给回调, 并留给 ReceiveData_StopFlg
    private void readFrames(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // Ends when closeConn or the thread itself moves state away from CONNECTED; while idle
        // this is checked every 5 ms.
        while (state == BluetoothProfile.STATE_CONNECTED) {
            // available() is checked first so read() never blocks and the state check stays live;
            // -1 means the stream ended.
            int n = in.available() > 0 ? in.read(chunk) : 0;
            if (n < 0) {
                return;
            }
            if (n == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // One read may hold part of a frame, several frames, or both; whatever is left stays
            // in buffer for the next read.
            buffer.write(chunk, 0, n);
            byte[] frame;
            while ((frame = takeFrame(buffer)) != null) {
                if (received != null) {
                    received.received(frame);
                }
                frames.offer(frame);
            }
        }
    }

    /**
     * Takes the first whole frame (STX, 2-byte length, body, ETX, LRC) out of the bytes received so
     * far. Returns null while none is complete; a frame whose LRC does not match is dropped.
     */
    public static byte[] takeFrame(ByteArrayOutputStream buffer) {
        byte[] data = buffer.toByteArray();
        int start = 0;
        byte[] frame = null;
        // Bytes before an STX are dropped. For example, 00 02 00 02 A1 01 03 A1 finds STX at index
        // 1 and reads len 2, so it needs 7 bytes. If ETX and LRC match, it returns 02 00 02 A1 01
        // 03 A1 and the buffer is left empty.
        while (frame == null && start < data.length) {
            if (data[start] != DCPackageOrder.STX) {
                start++;
                continue;
            }
            // With fewer than three bytes from STX the length is not known yet, so the partial
            // frame is kept.
            if (data.length - start < 3) {
                break;
            }
            int len = ((data[start + 1] & 0xff) << 8) | (data[start + 2] & 0xff);
            // A frame takes len + 5 bytes: STX, two length bytes, len body bytes, ETX and LRC.
            if (data.length - start < len + 5) {
                break;
            }
            byte[] checked = new byte[len + 3];
            // checked covers the length bytes through ETX; ConnectDevice.LRC of it is compared
            // with the byte after ETX.
            System.arraycopy(data, start + 1, checked, 0, len + 3);
            if (data[start + len + 3] == DCPackageOrder.ETX && ConnectDevice.LRC(checked) == data[start + len + 4]) {
                frame = new byte[len + 5];
                System.arraycopy(data, start, frame, 0, len + 5);
                start += len + 5;
            } else {
                DCCharUtils.showLogE(TAG, "takeFrame::check failed");
                // On a bad ETX or LRC only the STX byte is dropped, so the search resumes at the
                // next STX, which may lie inside the rejected bytes.
                start++;
            }
        }
        // The buffer is rewritten with everything from start onward: the tail after a frame, a
        // partial frame, or nothing.
        buffer.reset();
        buffer.write(data, start, data.length - start);
        return frame;
    }

    public boolean isConnect() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public void closeConn() {
        // Setting DISCONNECTED first ends readFrames and makes a late connect close its socket;
        // the Context is nulled so a second call skips unregistering.
        state = BluetoothProfile.STATE_DISCONNECTED;
        if (context != null) {
            try {
                context.unregisterReceiver(foundReceiver);
            } catch (IllegalArgumentException e) {
                DCCharUtils.showLogE(TAG, "closeConn::" + e.getMessage());
            }
            context = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                DCCharUtils.showLogE(TAG, "closeConn::" + e.getMessage());
            }
        }
    }

    // 发送数据, 返回写出的字节数; 之后的接收最多等待 outTime 毫秒
    public int SendData(byte[] data, int outTime) {
        // Returns 0 without sending while disconnected or for an empty array.
        if (!isConnect() || data.length == 0) {
            return 0;
        }
        try {
            // killed and deadline are set before the write, so the receive window counts from the
            // send; for example, outTime 3000 lets ReceiveData_StopFlg wait until 3 s after this
            // call.
            killed = false;
            deadline = System.currentTimeMillis() + outTime;
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            DCCharUtils.showLogE(TAG, "SendData::" + e.getMessage());
            return 0;
        }
    }

    // 接收一个完整的帧; 超时、被终止、断开时返回 null
    public byte[] ReceiveData_StopFlg() {
        try {
            while (!killed && isConnect()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                // Polls in slices of at most 20 ms so a kill or disconnect is noticed within 20
                // ms, not only at the deadline.
                byte[] frame = frames.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
                if (frame != null) {
                    return frame;
                }
            }
        } catch (InterruptedException e) {
            DCCharUtils.showLogE(TAG, "ReceiveData_StopFlg::" + e.getMessage());
        }
        return null;
    }

    public void killReceiveData_StopFlg() {
        killed = true;
    }

    public int getState() throws Exception {
        return state;
    }

    public String getBlueName() {
        // device is assigned only by createConn's connecting thread.
        return device.getName();
    }

    public String getBlueAddress() {
        return device.getAddress();
    }

    public int getBlueRssi() {
        // Last RSSI from a matching ACTION_FOUND; it is 0 until one arrives, and stays 0 when
        // built without a Context.
        return rssi;
    }
}
