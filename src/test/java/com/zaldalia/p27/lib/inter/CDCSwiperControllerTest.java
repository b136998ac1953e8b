package com.zaldalia.p27.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zaldalia.p27.standin.ReaderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CDCSwiperControllerTest {

	static final String ADDRESS = "00:11:22:33:44:55";

	final SwiperRecorder app = new SwiperRecorder();
	ReaderStandIn reader;
	CDCSwiperController controller;

	@Before
	public void setUp() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		reader = new ReaderStandIn("P27-0001", ADDRESS, BluetoothDevice.DEVICE_TYPE_CLASSIC, "12345678", "FFFF9876543210E00001");
		controller = new CDCSwiperController(RuntimeEnvironment.getApplication(), app);
	}

	@After
	public void tearDown() {
		reader.close();
	}

	void connect() throws InterruptedException {
		controller.connectDevice(ADDRESS, 5);
		app.await("onDeviceConnected");
	}

	@Test
	public void readsMagstripeCard() throws Exception {
		connect();
		controller.setSwiperParameters(1, "2");
		reader.present(new ReaderStandIn.Card(1, "6222021234567890123", "2812", "6222021234567890123D2812", ""));
		controller.startSwiper("12.00", 5);
		app.await("onReturnCardInfo");
		Map<String, String> card = app.info;
		assertEquals("6222021234567890123", card.get("CARDNUMBER"));
		assertEquals("2812", card.get("EXPIRED"));
		assertEquals("6222021234567890123D2812", card.get("TRACK2"));
		assertEquals("00", card.get("ICCARDFLAG"));
		assertTrue(app.events.contains("onDetectedCard"));
	}
}
