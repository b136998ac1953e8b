/*
 * Drives the two transport classes directly, with no controller in between: ConnectDevice for a
 * classic link and BTLEDeviceManager for a BLE link, each against a ReaderStandIn of the matching
 * Bluetooth type. Every test first calls reader(type), then connects, sends frames built by
 * DCPackageOrder.getOrder and compares the reply body taken by body() with the expected hex.
 * Broadcasts such as the found event and the BLE link's intents reach their receivers only when a
 * test idles the Robolectric main looper, so that step comes before the matching assertions.
 * tearDown closes the reader after each test.
 */
package com.zaldalia.p27.lib;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth3.ConnectDevice;
import com.zaldalia.p27.lib.bluetooth4.BTLEDeviceManager;
import com.zaldalia.p27.lib.bluetooth4.BleUtils;
import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.util.DCPackageOrder;
import com.zaldalia.p27.standin.ReaderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static com.zaldalia.p27.lib.util.DCCharUtils.hexString2ByteArray;
import static com.zaldalia.p27.lib.util.DCCharUtils.showResult16Str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic link (ConnectDevice) and the BLE link (BTLEDeviceManager). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * The reader and the link under test must use the same address, or the link would look for a
	 * device that no reader answers for.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Three 16-character-pair keys joined into 48 bytes, loaded in one CMD_LOAD_WORK_KEY request;
	 * the MAC test expects the middle one, characters 32 to 63, to act as the MAC key.
	 */
	static final String KEYS = "11223344556677888877665544332211" + "0123456789ABCDEFFEDCBA9876543210" + "00112233445566778899AABBCCDDEEFF";

	/**
	 * Robolectric's application, used as the Context for the links and for registering the
	 * broadcast receiver.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	ReaderStandIn reader;

	/**
	 * The adapter is enabled before the reader is created; the serial "12345678" and KSN "0011"
	 * given here are what the device-info assertion expects back.
	 */
	void reader(int type) throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		reader = new ReaderStandIn("P27-0001", ADDRESS, type, "12345678", "0011");
	}

	@After
	public void tearDown() {
		// Every test calls reader(...) before anything else, so reader is set here; close ends the
		// reader's loop so it does not outlive the test.
		reader.close();
	}

	/** CMD, STATE and TLVs of a reply frame, in hex. */
	static String body(byte[] frame) {
		// Drops the first three and the last two bytes of the frame; a frame shorter than five
		// bytes makes copyOfRange throw.
		return showResult16Str(Arrays.copyOfRange(frame, 3, frame.length - 2));
	}

	@Test
	public void classicLinkExchangesShortAndLongFrames() throws Exception {
		reader(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		ConnectDevice link = new ConnectDevice();
		link.connectDevice(ADDRESS, app, 2000);
		assertEquals(BluetoothProfile.STATE_CONNECTED, link.getConnectState());
		// The found broadcast is handled only once the main looper is idled on the next line, and
		// only then does the connected device carry the RSSI -61 checked below.
		reader.found((short) -61);
		shadowOf(Looper.getMainLooper()).idle();
		DcBleDevice device = link.getConnDevice();
		assertEquals("P27-0001", device.getName());
		assertEquals(ADDRESS, device.getAddress());
		assertEquals(-61, device.getRssi());
		byte[] info = link.sendData(DCPackageOrder.getOrder(DCPackageOrder.CMD_DEVICE_INFO), 2000);
		// The expected body ends with the serial number and the KSN given in reader(), so a change
		// there must be made in both places.
		assertEquals("A10100000104123456780602" + "0011", body(info));
		// The reply to the key load is not checked; the MAC request below depends on this load
		// having set the MAC key.
		link.sendData(DCPackageOrder.getOrder(DCPackageOrder.CMD_LOAD_WORK_KEY, new byte[]{1}, hexString2ByteArray(KEYS)), 2000);
		// 240 bytes of data make the MAC request the long frame of the test name, next to the
		// short device-info one.
		byte[] data = new byte[240];
		Arrays.fill(data, (byte) 0x5A);
		byte[] mac = link.sendData(DCPackageOrder.getOrder(DCPackageOrder.CMD_CALC_MAC, new byte[]{1, 1}, data), 2000);
		assertEquals("A50200000108" + showResult16Str(ReaderStandIn.mac(hexString2ByteArray(KEYS.substring(32, 64)), data)), body(mac));
		// After disconnect the link must report itself down in all three ways: not connected, no
		// device and STATE_DISCONNECTED.
		link.disconnectDevice();
		assertFalse(link.isDeviceConnected());
		assertNull(link.getConnDevice());
		assertEquals(BluetoothProfile.STATE_DISCONNECTED, link.getConnectState());
	}

	@Test
	public void classicLinkHandsRepliesToPosReceived() throws Exception {
		reader(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		List<byte[]> replies = new Vector<byte[]>();
		ConnectDevice link = new ConnectDevice();
		link.connectDevice(ADDRESS, replies::add, 2000);
		// Here the reply goes to the listener given to connectDevice rather than coming back from
		// the call.
		link.sendData_cancleTrans(DCPackageOrder.getOrder(DCPackageOrder.CMD_BATTERY), 2000);
		// Polls for at most 200 × 10 ms, about 2 s; if nothing arrived, replies.get(0) below
		// throws and the test fails.
		for (int i = 0; i < 200 && replies.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The last two bytes are the reader's battery level, which stays at 3 unless a test
		// changes it.
		assertEquals("A102000001020003", body(replies.get(0)));
	}

	@Test
	public void bleLinkDiscoversExchangesAndBroadcasts() throws Exception {
		reader(BluetoothDevice.DEVICE_TYPE_LE);
		List<String> actions = new Vector<String>();
		List<byte[]> changes = new Vector<byte[]>();
		IntentFilter filter = new IntentFilter(BleUtils.ACTION_BLUETOOTH_CONNECTED);
		filter.addAction(BleUtils.ACTION_BLUETOOTH_BLE_SERVICE_OK);
		filter.addAction(BleUtils.ACTION_BLUETOOTH_DATA_CHANGE);
		filter.addAction(BleUtils.ACTION_BLUETOOTH_DICONNECT);
		// The receiver is registered before connecting so that the CONNECTED and SERVICE_OK
		// broadcasts are not missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
				if (intent.hasExtra(BleUtils.BLUETOOTH_DATA)) {
					changes.add(intent.getByteArrayExtra(BleUtils.BLUETOOTH_DATA));
				}
			}
		}, filter);
		BTLEDeviceManager manager = new BTLEDeviceManager(app);
		assertTrue(manager.connect(ADDRESS, 2000));
		byte[] reply = manager.sendData(DCPackageOrder.getOrder(DCPackageOrder.CMD_BATTERY), 2000);
		assertEquals("A102000001020003", body(reply));
		manager.disconnect();
		assertFalse(manager.isConnected());
		// Broadcasts are only delivered to the receiver when the main looper runs, so the action
		// list is empty until this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(BleUtils.ACTION_BLUETOOTH_CONNECTED, BleUtils.ACTION_BLUETOOTH_BLE_SERVICE_OK,
				BleUtils.ACTION_BLUETOOTH_DATA_CHANGE, BleUtils.ACTION_BLUETOOTH_DICONNECT), actions);
		// The DATA_CHANGE broadcast must carry the same whole reply that sendData returned.
		assertArrayEquals(reply, changes.get(0));
	}
}
