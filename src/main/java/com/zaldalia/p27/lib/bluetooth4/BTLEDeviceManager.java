/*
 * Talks to a BLE reader over GATT and offers the same request/reply frames as the classic link.
 * connect starts connectGatt and blocks on a latch. The callbacks then queue service discovery,
 * take the first writable and the first notifying characteristic, and enable notifications by
 * writing the config descriptor. Only a successful descriptor write sets mReady. Outgoing frames
 * go out in 20-byte packets, each waiting for its write callback. Notifications are buffered,
 * split with BlueCom.takeFrame and queued for sendData; every disconnect path also releases the
 * latch.
 */
package com.zaldalia.p27.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;

import com.zaldalia.p27.lib.bluetooth3.BlueCom;
import com.zaldalia.p27.lib.util.DCCharUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// BLE连接: 命令队列、写/通知特征值, 帧格式与经典蓝牙相同
@SuppressLint("MissingPermission")
public class BTLEDeviceManager {

	private static final String TAG = "BTLEDeviceManager";

	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// 每次写入的最大字节数
	private static final int PACKET_SIZE = 20;

	/**
	 * Address plus the GATT handle; gatt is set from connectGatt and replaced by the handle passed
	 * to onConnectionStateChange.
	 */
	public static class BTDeviceInfo {

		private final String address;

		private BluetoothGatt gatt;

		BTDeviceInfo(String address) {
			this.address = address;
		}

		public BluetoothGatt getGatt() {
			return gatt;
		}

		public String getDeviceAddress() {
			return address;
		}
	}

	private final Context mContext;

	private BTDeviceInfo mDeviceInfo;

	private final LinkedList<BTLECommand> mCommands = new LinkedList<BTLECommand>();

	private BluetoothGattCharacteristic mWriteCharacteristic;

	/**
	 * Link-level connection, used only so that disconnected broadcasts ACTION_BLUETOOTH_DICONNECT
	 * once per link.
	 */
	private volatile boolean mConnected = false;

	/**
	 * True only after notifications are enabled; isConnected and write check this, not mConnected.
	 */
	private volatile boolean mReady = false;

	/**
	 * Created anew by each connect; counted down by onDescriptorWrite or by any disconnect.
	 */
	private CountDownLatch mReadyLatch;

	/**
	 * Released by each successful onCharacteristicWrite; write waits on it once per packet.
	 */
	private final Semaphore mWriteDone = new Semaphore(0);

	/**
	 * Holds notification bytes that do not yet make a whole frame, across callbacks.
	 */
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	private final LinkedBlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<byte[]>();

	public BTLEDeviceManager(Context context) {
		mContext = context;
	}

	// 连接并等待服务就绪, 最多 outTime 毫秒
	public boolean connect(String address, long outTime) {
		mDeviceInfo = new BTDeviceInfo(address);
		mReadyLatch = new CountDownLatch(1);
		mDeviceInfo.gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.connectGatt(mContext, false, mGattCallback);
		try {
			mReadyLatch.await(outTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DCCharUtils.showLogE(TAG, "connect::" + e.getMessage());
		}
		if (!mReady) {
			disconnect();
		}
		return mReady;
	}

	// 发送一帧并等待应答帧
	public byte[] sendData(byte[] frame, int outTime) {
		// Old frames are dropped first so the poll returns a frame received after this point;
		// returns null on write failure or if nothing arrives within outTime.
		mFrames.clear();
		if (!write(frame)) {
			return null;
		}
		try {
			return mFrames.poll(outTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DCCharUtils.showLogE(TAG, "sendData::" + e.getMessage());
			return null;
		}
	}

	// 只发送, 不等待应答
	public boolean sendData_cancleTrans(byte[] frame) {
		return write(frame);
	}

	public boolean isConnected() {
		return mReady;
	}

	public void disconnect() {
		BluetoothGatt gatt = mDeviceInfo == null ? null : mDeviceInfo.gatt;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		disconnected();
	}

	/**
	 * Synchronized so the packets of two frames never interleave. A 45-byte frame goes out as 20,
	 * 20 and 5 bytes, each waiting up to 2 s for its write callback. Any failure returns false and
	 * the rest is not sent.
	 */
	private synchronized boolean write(byte[] frame) {
		DCCharUtils.showLogD(TAG, "write::" + DCCharUtils.showResult16Str(frame));
		try {
			for (int offset = 0; offset < frame.length; offset += PACKET_SIZE) {
				byte[] packet = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + PACKET_SIZE));
				// Drained before each packet so a permit left over from an earlier write cannot
				// count for this one.
				mWriteDone.drainPermits();
				if (!mReady || mDeviceInfo.gatt.writeCharacteristic(mWriteCharacteristic, packet,
						BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS
						|| !mWriteDone.tryAcquire(2, TimeUnit.SECONDS)) {
					return false;
				}
			}
			return true;
		} catch (InterruptedException e) {
			DCCharUtils.showLogE(TAG, "write::" + e.getMessage());
			return false;
		}
	}

	// 命令队列: 一次执行一条, 上一条完成后执行下一条
	private void runNextCommand() {
		// Returns when the queue is empty; a command that returns false or throws brings the link
		// down.
		BTLECommand command = mCommands.poll();
		if (command == null) {
			return;
		}
		DCCharUtils.showLogD(TAG, "runNextCommand::" + command);
		try {
			if (command.execute(this)) {
				return;
			}
		} catch (DeviceManagerException e) {
			DCCharUtils.showLogE(TAG, "runNextCommand::" + e.getMessage());
		}
		disconnect();
	}

	private void disconnected() {
		mReady = false;
		// The guard makes repeated calls, such as disconnect followed by the STATE_DISCONNECTED
		// callback, broadcast only once.
		if (mConnected) {
			mConnected = false;
			broadcast(BleUtils.ACTION_BLUETOOTH_DICONNECT, null);
		}
		// Lets a connect that is still waiting return at once, with mReady false.
		if (mReadyLatch != null) {
			mReadyLatch.countDown();
		}
	}

	private void broadcast(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(BleUtils.BLUETOOTH_DATA, data);
		}
		mContext.sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			DCCharUtils.showLogD(TAG, "onConnectionStateChange::" + status + " " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mDeviceInfo.gatt = gatt;
				mConnected = true;
				broadcast(BleUtils.ACTION_BLUETOOTH_CONNECTED, null);
				mCommands.add(new BTLECommandDiscoverServices(mDeviceInfo));
				runNextCommand();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				disconnected();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic notify = null;
			// Reset so a rediscovery cannot keep a characteristic from an earlier set of services.
			mWriteCharacteristic = null;
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int properties = c.getProperties();
					if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && mWriteCharacteristic == null) {
						mWriteCharacteristic = c;
					}
					if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && notify == null) {
						notify = c;
					}
				}
			}
			BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			// Any missing piece or failed status disconnects, which releases connect's latch with
			// mReady false.
			if (status != BluetoothGatt.GATT_SUCCESS || mWriteCharacteristic == null || config == null
					|| !gatt.setCharacteristicNotification(notify, true)) {
				DCCharUtils.showLogE(TAG, "onServicesDiscovered::no write or notify characteristic");
				disconnect();
				return;
			}
			broadcast(BleUtils.ACTION_BLUETOOTH_BLE_SERVICE_OK, null);
			// setCharacteristicNotification alone only enables delivery on this side; mReady waits
			// for this descriptor write to complete in onDescriptorWrite.
			gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			runNextCommand();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Any outcome releases the latch; a failure leaves mReady false, so connect
			// disconnects.
			mReady = status == BluetoothGatt.GATT_SUCCESS;
			mReadyLatch.countDown();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed status releases nothing, so write waits out its 2 s and returns false.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mWriteDone.release();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcast(BleUtils.ACTION_BLUETOOTH_DATA_CHANGE, value);
			// A frame may span several notifications; partial bytes stay in mReceived until the
			// rest arrives, and the lock covers takeFrame's read-and-rewrite of the buffer.
			synchronized (mReceived) {
				mReceived.write(value, 0, value.length);
				byte[] frame;
				while ((frame = BlueCom.takeFrame(mReceived)) != null) {
					mFrames.offer(frame);
				}
			}
		}
	};
}
