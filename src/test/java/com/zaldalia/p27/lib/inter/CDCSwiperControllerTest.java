/*
 * Exercises CDCSwiperController the way an app would: each test connects it to a ReaderStandIn,
 * calls its public methods and waits through SwiperRecorder for the listener callbacks. The reader
 * is set up with cards, typed PINs, cancel presses or a corrupted reply before the call that meets
 * them, so each test first arranges the reader and then triggers the controller. Callbacks are
 * matched by name, and for errors by name and code, such as "onError 1008". Because await searches
 * the whole event history, tests clear app.events before waiting a second time for an event that
 * has already been recorded.
 */
package com.zaldalia.p27.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.zaldalia.p27.standin.ReaderStandIn;
import com.zaldalia.p27.standin.ReaderStandIn.Card;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.zaldalia.p27.lib.util.DCCharUtils.hexString2ByteArray;
import static com.zaldalia.p27.lib.util.DCCharUtils.showResult16Str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What an app does through CDCSwiperController, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CDCSwiperControllerTest {

	/**
	 * The classic reader built in setUp has this address; connectsClassicAndBleReaders adds a BLE
	 * one at a different address.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Used both for importWorkingKey and, in pinBlock, to compute the expected encrypted PIN
	 * block.
	 */
	static final String PIN_KEY = "11223344556677888877665544332211";
	/**
	 * Used for importWorkingKey and to compute the expected MAC in importsKeysAndComputesMac.
	 */
	static final String MAC_KEY = "0123456789ABCDEFFEDCBA9876543210";

	/**
	 * Its proxy listener is handed to the controller, so every callback lands in app.events,
	 * app.devices or app.info.
	 */
	final SwiperRecorder app = new SwiperRecorder();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	ReaderStandIn reader;
	CDCSwiperController controller;

	@Before
	public void setUp() throws Exception {
		adapter.enable();
		// The serial and the KSN given here are what returnsDeviceInfo expects back in TERMINALSN
		// and KSN.
		reader = new ReaderStandIn("P27-0001", ADDRESS, BluetoothDevice.DEVICE_TYPE_CLASSIC, "12345678", "FFFF9876543210E00001");
		controller = new CDCSwiperController(RuntimeEnvironment.getApplication(), app.listener);
	}

	@After
	public void tearDown() {
		reader.close();
	}

	/**
	 * Connects the classic reader from setUp and blocks until onDeviceConnected is recorded, for
	 * at most the 10 seconds of await.
	 */
	void connect() throws InterruptedException {
		controller.connectDevice(ADDRESS, 5);
		app.await("onDeviceConnected");
	}

	/**
	 * A type 1 card whose track 2 is 24 characters long, which is the TRACK2LENGTH that
	 * readsMagstripeCard expects.
	 */
	static Card magstripe() {
		return new Card(1, "6222021234567890123", "2812", "6222021234567890123D2812", "996222021234567890123D000");
	}

	/** Swipes or inserts the card, with transaction type 2 and amount 12.00, and waits for the event. */
	void swipe(Card card, String event) throws InterruptedException {
		// The card is presented before startSwiper, so the reader can answer the swipe as soon as
		// the request arrives.
		controller.setSwiperParameters(1, "2");
		reader.present(card);
		controller.startSwiper("12.00", 5);
		app.await(event);
	}

	@Test
	public void scanListsFilteredReadersUntilTimeout() throws Exception {
		// An LE device named "Phone" that the "P27" filter must keep out of the scan list,
		// although it is found first.
		ReaderStandIn phone = new ReaderStandIn("Phone", "00:11:22:33:44:66", BluetoothDevice.DEVICE_TYPE_LE, "", "");
		controller.startScan(new String[]{"P27"}, 2);
		phone.found((short) -40);
		reader.found((short) -52);
		app.await("onDeviceScanning");
		assertEquals(1, app.devices.size());
		assertEquals("P27-0001", app.devices.get(0).getName());
		assertEquals(ADDRESS, app.devices.get(0).getAddress());
		// Only the filtered reader's RSSI of -52 shows up; the phone's -40 does not.
		assertEquals(-52, app.devices.get(0).getRssi());
		assertFalse(app.events.contains("onDeviceScanStopped"));
		// Advancing the main looper by the 2-second scan timeout is what ends the scan here, not a
		// stopScan call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(app.events.contains("onDeviceScanStopped"));
		assertFalse(adapter.isDiscovering());
		phone.close();
	}

	@Test
	public void stopScanAndBluetoothOff() throws Exception {
		controller.startScan(null, 60);
		controller.stopScan();
		app.await("onDeviceScanStopped");
		// With the adapter off, a new startScan reports error 2003 instead of scanning.
		adapter.disable();
		controller.startScan(null, 60);
		app.await("onError 2003");
	}

	@Test
	public void connectsClassicAndBleReaders() throws Exception {
		connect();
		assertTrue(controller.isConnected());
		controller.disconnectDevice();
		app.await("onDeviceDisconnected");
		assertFalse(controller.isConnected());
		ReaderStandIn ble = new ReaderStandIn("P27-BLE", "00:11:22:33:44:77", BluetoothDevice.DEVICE_TYPE_LE, "87654321", "");
		// The first connection already recorded onDeviceConnected, so the history is cleared
		// before waiting for the BLE one.
		app.events.clear();
		controller.connectDevice("00:11:22:33:44:77", 5);
		app.await("onDeviceConnected");
		controller.getDeviceInfo();
		// There is no await after getDeviceInfo, so the test expects the info map to have reached
		// the listener by the time the call returns.
		assertEquals("87654321", app.info.get("TERMINALSN"));
		ble.close();
	}

	@Test
	public void replyWithWrongLrcIsDropped() throws Exception {
		connect();
		// The reader flips bits in its next reply's LRC, so the controller drops the reply and the
		// request ends in onTimeout.
		reader.corruptNextReply();
		controller.getDeviceInfo();
		app.await("onTimeout");
	}

	@Test
	public void unreachableReaderFailsToConnect() throws Exception {
		// Closing the reader's socket makes the classic connect fail within its 2-second timeout.
		reader.switchOff();
		controller.connectDevice(ADDRESS, 2);
		app.await("onDeviceConnectedFailed");
		assertFalse(controller.isConnected());
	}

	@Test
	public void returnsDeviceInfo() throws Exception {
		// Before any connection, the request only yields onWaitingForDevice.
		controller.getDeviceInfo();
		app.await("onWaitingForDevice");
		connect();
		controller.getDeviceInfo();
		assertEquals("12345678", app.info.get("TERMINALSN"));
		assertEquals("FFFF9876543210E00001", app.info.get("KSN"));
	}

	@Test
	public void batteryLevels() throws Exception {
		connect();
		// The reader's level 3 maps to 1, level 1 to 0 and level 0 to -1, each returned directly
		// by getBatteryStatus.
		assertEquals(1, controller.getBatteryStatus());
		reader.battery = 1;
		assertEquals(0, controller.getBatteryStatus());
		reader.battery = 0;
		assertEquals(-1, controller.getBatteryStatus());
	}

	@Test
	public void readsMagstripeCard() throws Exception {
		connect();
		swipe(magstripe(), "onReturnCardInfo");
		assertTrue(app.events.contains("onDetectedCard"));
		assertEquals("6222021234567890123", app.info.get("CARDNUMBER"));
		assertEquals("2812", app.info.get("EXPIRED"));
		assertEquals("6222021234567890123D2812", app.info.get("TRACK2"));
		assertEquals("24", app.info.get("TRACK2LENGTH"));
		// Track 3 has 25 digits, an odd count, so only the first 25 characters are compared and
		// any padding after them is ignored.
		assertEquals("996222021234567890123D000", app.info.get("TRACK3").substring(0, 25));
		assertEquals("00", app.info.get("ICCARDFLAG"));
	}

	/** A long IC data field: a reply over 200 bytes, a 0x81 length and two-byte tags. */
	@Test
	public void readsICCardWithLongFieldFiftyFive() throws Exception {
		connect();
		Card card = new Card(2, "6222021234567890", "3001", "6222021234567890D3001", "");
		// A two-byte tag 9F26 with the long-form length 0x81 0xA0, meaning 160 value bytes, which
		// the loop appends as 00 to 9F.
		StringBuilder own = new StringBuilder("9F2681A0");
		for (int i = 0; i < 160; i++) {
			own.append(String.format("%02X", i));
		}
		card.icData = own.toString();
		swipe(card, "onReturnCardInfo");
		assertEquals("6222021234567890", app.info.get("CARDNUMBER"));
		assertEquals("01", app.info.get("CRDSQN"));
		assertEquals("3001", app.info.get("EXPIRED"));
		assertEquals("01", app.info.get("NEEDPIN"));
		assertEquals("01", app.info.get("ICCARDFLAG"));
		// The controller's field 55 starts with the amount 12.00 as six bytes, 000000001200 under
		// tag 9F02, and transaction type 2 from setSwiperParameters under 9C, then the card's own
		// data.
		assertEquals("9F02060000000012009C0102" + own, app.info.get("ICDATA"));
	}

	@Test
	public void readsContactlessCard() throws Exception {
		connect();
		Card card = new Card(3, "6222021234567890", "3001", "6222021234567890D3001", "");
		// With this DF75 result the test expects NEEDPIN "00", where the default result of an IC
		// card gives "01".
		card.result = "03";
		swipe(card, "onReturnCardInfo");
		assertEquals("00", app.info.get("NEEDPIN"));
		assertEquals("01", app.info.get("ICCARDFLAG"));
	}

	@Test
	public void cardStatesReachTheListener() throws Exception {
		connect();
		Card chip = magstripe();
		chip.chip = true;
		// A swiped chip card asks for insertion instead of returning card data.
		swipe(chip, "onNeedInsertICCard");
		Card bad = magstripe();
		bad.unreadable = true;
		swipe(bad, "onError 1008");
		Card refused = new Card(2, "6222021234567890", "3001", "6222021234567890D3001", "");
		refused.result = "02";
		swipe(refused, "onError 2000");
		refused.result = "05";
		swipe(refused, "onError 2001");
		reader.pressCancel();
		// Nothing is presented and cancel was pressed, so the swipe ends with the cancel-key
		// callback.
		swipe(null, "onPressCancleKey");
		// Nothing presented and no key pressed: the 1-second swipe runs out into onTimeout.
		controller.startSwiper("1", 1);
		app.await("onTimeout");
	}

	@Test
	public void cancelEndsBusySwipe() throws Exception {
		connect();
		controller.startSwiper("1", 5);
		// Asking for device info while the swipe waits is refused with error 1007.
		controller.getDeviceInfo();
		app.await("onError 1007");
		Thread.sleep(300);
		controller.cancleTrans();
		app.await("onError 10001");
	}

	@Test
	public void importsKeysAndComputesMac() throws Exception {
		connect();
		// Empty keys fail on the spot: the call returns false and reports error 1009.
		assertFalse(controller.importWorkingKey("", "", ""));
		app.await("onError 1009");
		assertTrue(controller.importWorkingKey(PIN_KEY, MAC_KEY, PIN_KEY));
		String data = "0102030405060708090A";
		// The expected MAC is computed from MAC_KEY and the same data, so the key import above
		// must have succeeded.
		assertEquals(showResult16Str(ReaderStandIn.mac(hexString2ByteArray(MAC_KEY), hexString2ByteArray(data))), controller.calcMac(data));
		// An odd number of hex characters gives null and error 10001.
		assertNull(controller.calcMac("123"));
		app.await("onError 10001");
		// Error 10001 is already recorded, so the history is cleared before the empty-data case
		// waits for it again.
		app.events.clear();
		assertNull(controller.calcMac(""));
		app.await("onError 10001");
	}

	@Test
	public void encryptsPinAfterCard() throws Exception {
		connect();
		// Without a card read first, encryptPin gives null and error 1008.
		assertNull(controller.encryptPin("1234"));
		app.await("onError 1008");
		controller.importWorkingKey(PIN_KEY, MAC_KEY, PIN_KEY);
		swipe(magstripe(), "onReturnCardInfo");
		assertEquals(pinBlock("1234"), controller.encryptPin("1234"));
	}

	@Test
	public void takesPinOnKeypad() throws Exception {
		connect();
		// No key and no card yet, so the keypad request fails with error 1010.
		controller.getPinBlock(5);
		app.await("onError 1010");
		controller.importWorkingKey(PIN_KEY, MAC_KEY, PIN_KEY);
		swipe(magstripe(), "onReturnCardInfo");
		reader.typePin("123456");
		controller.getPinBlock(5);
		app.await("onReturnPinBlock " + pinBlock("123456"));
		reader.pressCancel();
		controller.getPinBlock(5);
		app.await("onPressCancleKey");
		// After switching the parameter to "1", the keypad request is refused again with error
		// 1010; the history is cleared first because that error was already recorded.
		controller.setSwiperParameters(1, "1");
		app.events.clear();
		controller.getPinBlock(5);
		app.await("onError 1010");
	}

	/** Reset while the card number's reply waits for the main looper: the read ends with an error. */
	@Test
	public void resetClosesLinkAndScan() throws Exception {
		connect();
		swipe(magstripe(), "onDetectedCard");
		// Waits up to 500 × 10 ms for the card's reply to be queued on the main looper, so that
		// reset comes while that reply is still pending.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		controller.startScan(null, 60);
		controller.resetSwiperController();
		assertFalse(adapter.isDiscovering());
		// After reset the controller must have stopped discovery and unregistered every receiver
		// it had registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		assertFalse(reader.device.createRfcommSocketToServiceRecord(null).isConnected());
		app.await("onError 10001");
	}

	static String pinBlock(String pin) throws Exception {
		// Builds "0", the PIN length in hex, the PIN and F padding, cut to 16 characters: "1234"
		// gives 041234FFFFFFFFFF, encrypted with PIN_KEY in ECB mode; digits past the 14th are cut
		// off.
		byte[] block = hexString2ByteArray(String.format("0%X%sFFFFFFFFFFFFFFFF", pin.length(), pin).substring(0, 16));
		return showResult16Str(ReaderStandIn.encrypt(hexString2ByteArray(PIN_KEY), block, false));
	}
}
