/*
 * Scans for readers with classic discovery, connects over classic Bluetooth or BLE, and sends
 * reader commands. The scan registers a receiver only while running, and a main-thread Handler
 * stops it after outTime. startConnect picks the transport from the device type and records it in
 * m_isBle. Every later send, close and isConnected follows m_isBle. Each command goes through
 * sendOrder, which builds the reply map from the frame's status word and TLV fields.
 */
package com.zaldalia.p27.lib.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth3.ConnectDevice;
import com.zaldalia.p27.lib.bluetooth4.BTLEDeviceManager;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.BlueStateListener;
import com.zaldalia.p27.lib.util.DCCharUtils;
import com.zaldalia.p27.lib.util.DCPackageOrder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 扫描、连接(经典蓝牙或BLE)和读卡器命令; 命令返回 TLV 解析后的 Map, 不返回 null
@SuppressLint("MissingPermission")
public class BlueManager {

	private static final String TAG = "BlueManager";

	/** 普通命令等待应答的时间(毫秒) */
	private static final int ORDER_TIMEOUT = 3000;

	/** 读卡器自身超时之外再多等的时间(毫秒) */
	private static final int TIMEOUT_MARGIN = 2000;

	private final Context m_ctx;

	private final BlueStateListener m_listener;

	private final BluetoothAdapter m_adapter = BluetoothAdapter.getDefaultAdapter();

	private final ConnectDevice m_connectDevice = new ConnectDevice();

	private final BTLEDeviceManager m_bleManager;

	/**
	 * Written by startConnect's thread and read by callers on other threads, so every later call
	 * uses the transport of the most recent connect.
	 */
	private volatile boolean m_isBle = false;

	/**
	 * null lets every name through; otherwise a name must start with one of the prefixes.
	 */
	private List<String> m_nameFilter = null;

	/**
	 * Filled by the scan receiver on the main thread and cleared at each startDiscovery.
	 */
	private final List<DcBleDevice> m_deviceList = new ArrayList<DcBleDevice>();

	private final Handler m_handler = new Handler(Looper.getMainLooper());

	/**
	 * Tracks whether the scan receiver is registered, so it is unregistered only once.
	 */
	private boolean m_isScanning = false;

	private BlueManager(Context ctx, BlueStateListener listener) {
		m_ctx = ctx;
		m_listener = listener;
		m_bleManager = new BTLEDeviceManager(ctx);
	}

	public static BlueManager creatBlueManager(Context ctx, BlueStateListener listener) {
		return new BlueManager(ctx, listener);
	}

	public void setNameFilter(List<String> nameFilter) {
		m_nameFilter = nameFilter;
	}

	// 经典蓝牙扫描, outTime 毫秒后停止
	public void startDiscovery(long outTime) {
		// Stopping first cancels a pending timer and unregisters the receiver of a scan still
		// running; that scan's end is also reported as scanDeviceState(0, null).
		stopDiscovery();
		m_deviceList.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		m_ctx.registerReceiver(m_scanReceiver, filter);
		m_isScanning = true;
		m_adapter.startDiscovery();
		// For example, outTime 10000 stops the scan after 10 s unless ACTION_DISCOVERY_FINISHED
		// ends it earlier.
		m_handler.postDelayed(m_stopRunnable, outTime);
	}

	public void stopDiscovery() {
		// The timer is removed before the guard so it cannot fire after an early stop.
		m_handler.removeCallbacks(m_stopRunnable);
		if (!m_isScanning) {
			return;
		}
		m_isScanning = false;
		m_ctx.unregisterReceiver(m_scanReceiver);
		m_adapter.cancelDiscovery();
		m_listener.scanDeviceState(0, null);
	}

	public List<DcBleDevice> getDeviceList() {
		return new ArrayList<DcBleDevice>(m_deviceList);
	}

	private final Runnable m_stopRunnable = new Runnable() {
		public void run() {
			stopDiscovery();
		}
	};

	private final BroadcastReceiver m_scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED are registered, so any other action
			// here means discovery has ended.
			if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				stopDiscovery();
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String name = device.getName();
			// Each address is reported once per scan, with the RSSI from its first sighting.
			if (!isNameAllowed(name) || findDevice(device.getAddress()) != null) {
				return;
			}
			DcBleDevice found = new DcBleDevice(name, device.getAddress(),
					intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
			m_deviceList.add(found);
			m_listener.scanDeviceState(1, found);
		}
	};

	/**
	 * Prefix matching is case-sensitive: filter ["AB"] allows "AB-01" but not "ab-01" or a device
	 * with no name, and an empty list allows nothing.
	 */
	private boolean isNameAllowed(String name) {
		if (m_nameFilter == null) {
			return true;
		}
		for (String prefix : m_nameFilter) {
			if (name != null && name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private DcBleDevice findDevice(String address) {
		for (DcBleDevice device : getDeviceList()) {
			// Addresses are compared case-insensitively.
			if (device.getAddress().equalsIgnoreCase(address)) {
				return device;
			}
		}
		return null;
	}

	// 在线程中连接: BLE设备走 BTLEDeviceManager, 其他走经典蓝牙
	public void startConnect(final String address, final long outTime) {
		new Thread(new Runnable() {
			public void run() {
				BluetoothDevice device = m_adapter.getRemoteDevice(address);
				// Only DEVICE_TYPE_LE uses BLE; classic, dual-mode and unknown types all take the
				// classic path.
				m_isBle = device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
				DcBleDevice connected = null;
				if (!m_isBle) {
					m_connectDevice.connectDevice(address, m_ctx, outTime);
					// Classic success is judged only by getConnDevice returning non-null.
					connected = m_connectDevice.getConnDevice();
				} else if (m_bleManager.connect(address, outTime)) {
					// A BLE device not found in the last scan is reported with RSSI 0.
					connected = findDevice(address);
					if (connected == null) {
						connected = new DcBleDevice(device.getName(), address, 0);
					}
				}
				DCCharUtils.showLogD(TAG, "startConnect::" + (connected != null));
				// Called on this worker thread: state 1 with the device on success, 0 with null on
				// failure.
				m_listener.conDeviceState(connected != null ? 1 : 0, connected);
			}
		}).start();
	}

	public void disconnectDevice() {
		closeLink();
		// Reports state 2 even when no link was up.
		m_listener.conDeviceState(2, null);
	}

	private void closeLink() {
		if (m_isBle) {
			m_bleManager.disconnect();
		} else {
			m_connectDevice.disconnectDevice();
		}
	}

	public boolean isConnected() {
		return m_isBle ? m_bleManager.isConnected() : m_connectDevice.isDeviceConnected();
	}

	public void onDestroy() {
		stopDiscovery();
		closeLink();
	}

	// 取消交易: 只发送, 等待中的命令收到读卡器的应答
	public void cancleTrans() {
		// Skips the isConnected check, so deviceNoConnect is never raised here, and the send
		// result is ignored.
		byte[] order = DCPackageOrder.getOrder(DCPackageOrder.CMD_CANCLE);
		if (m_isBle) {
			m_bleManager.sendData_cancleTrans(order);
		} else {
			m_connectDevice.sendData_cancleTrans(order, ORDER_TIMEOUT);
		}
	}

	public Map<String, String> getDeviceInfo() {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_DEVICE_INFO), ORDER_TIMEOUT);
	}

	public Map<String, String> getBatteryStatus() {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_BATTERY), ORDER_TIMEOUT);
	}

	// 等待刷卡/插卡/挥卡, 返回卡类型(字符)
	public Map<String, String> startCSwiper(char cardType, int timeout) {
		Map<String, String> resMap = sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_SWIPER,
				new byte[]{(byte) cardType, (byte) timeout}), timeout * 1000 + TIMEOUT_MARGIN);
		// The tag 01 value comes back as text; for example, hex "31" becomes "1".
		return toChars(resMap, "01");
	}

	public Map<String, String> getCardNumber() {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_CARD_NUMBER), ORDER_TIMEOUT);
	}

	public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_PBOC_TRANS,
				new byte[]{(byte) transType}, DCPackageOrder.getAmount(amount)), ORDER_TIMEOUT);
	}

	public Map<String, String> getPBOCRFIDTrans(int transType, String amount) {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_RFID_TRANS,
				new byte[]{(byte) transType}, DCPackageOrder.getAmount(amount)), ORDER_TIMEOUT);
	}

	// 读卡器键盘输入密码
	public Map<String, String> getPinBlock(int timeout, char cardType, int transType, String amount) {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_KEYPAD_PIN,
				new byte[]{(byte) timeout, (byte) cardType, (byte) transType},
				DCPackageOrder.getAmount(amount)), timeout * 1000 + TIMEOUT_MARGIN);
	}

	// 用PIN密钥加密PIN块
	public Map<String, String> getPinBlock(byte[] pinBlock, int type) {
		return sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_ENCRYPT_PIN,
				new byte[]{(byte) type}, pinBlock), ORDER_TIMEOUT);
	}

	// 工作密钥按 PIN、MAC、DES 顺序
	public boolean loadWorkKey(int index, byte[] keys, byte[] checkValue) {
		Map<String, String> resMap = sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_LOAD_WORK_KEY,
				new byte[]{(byte) index}, keys, checkValue), ORDER_TIMEOUT);
		// True only for status 0000; 0001 (not connected) and 0002 (no reply) both give false.
		return "0000".equals(resMap.get("0000"));
	}

	public Map<String, String> calcMac(int index, byte[] data, boolean flag) {
		Map<String, String> resMap = sendOrder(DCPackageOrder.getOrder(DCPackageOrder.CMD_CALC_MAC,
				new byte[]{(byte) index, (byte) (flag ? 1 : 0)}, data), ORDER_TIMEOUT);
		return toChars(resMap, "01");
	}

	// 发送命令并把应答解析成 Map: "0000" 为状态, 其余为 TLV 标签 -> 十六进制值
	private Map<String, String> sendOrder(byte[] order, int outTime) {
		Map<String, String> resMap = new HashMap<String, String>();
		// Status 0001: nothing is sent and the listener gets deviceNoConnect.
		if (!isConnected()) {
			m_listener.deviceNoConnect();
			resMap.put("0000", "0001");
			return resMap;
		}
		byte[] reply = m_isBle ? m_bleManager.sendData(order, outTime)
				: m_connectDevice.sendData(order, outTime);
		// Status 0002: no frame came back within outTime.
		if (reply == null) {
			resMap.put("0000", "0002");
			return resMap;
		}
		// end is the index of ETX, 3 plus the length field; for example, length 0x0010 gives 19.
		int end = 3 + (((reply[1] & 0xff) << 8) | (reply[2] & 0xff));
		// Bytes 3 and 4 are skipped; bytes 5 and 6 become the status under key "0000", e.g. 00 00
		// gives "0000".
		resMap.put("0000", DCCharUtils.showResult16Str(Arrays.copyOfRange(reply, 5, 7)));
		int i = 7;
		while (i < end) {
			// If the low five bits of the first tag byte are all set, the tag is two bytes: 9F 26
			// gives "9F26", while 5A gives "5A".
			int tagLen = (reply[i] & 0x1F) == 0x1F ? 2 : 1;
			String tag = DCCharUtils.showResult16Str(Arrays.copyOfRange(reply, i, i + tagLen));
			i += tagLen;
			int len = reply[i++] & 0xff;
			// 0x81 means the next byte holds the length, so 81 90 gives 144 bytes; any other first
			// byte is the length itself.
			if (len == 0x81) {
				len = reply[i++] & 0xff;
			}
			// A repeated tag overwrites the earlier value.
			resMap.put(tag, DCCharUtils.showResult16Str(Arrays.copyOfRange(reply, i, i + len)));
			i += len;
		}
		return resMap;
	}

	// 该标签的值按字符(每字节一个字符)返回
	private Map<String, String> toChars(Map<String, String> resMap, String tag) {
		String value = resMap.get(tag);
		if (value != null) {
			resMap.put(tag, new String(DCCharUtils.hexString2ByteArray(value), StandardCharsets.ISO_8859_1));
		}
		return resMap;
	}
}
