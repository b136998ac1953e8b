/*
 * Runs the SDK through a whole session under Robolectric: filtered scan, connect, queries, key
 * import, swipe, PIN entry, MAC and disconnect. The reader's side comes from a ReaderStandIn
 * driven by its found, present, typePin and close calls. A proxy listener prints every callback.
 * await spins the main looper until a named callback has been recorded.
 */
package com.zaldalia.p27.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.lib.inter.CDCSwiperController;
import com.zaldalia.p27.lib.inter.DCSwiperControllerListener;
import com.zaldalia.p27.standin.ReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import static org.robolectric.Shadows.shadowOf;

/** An app's use of the SDK against the reader stand-in; it prints every callback. Not a test. */
@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * A Vector, because callbacks come from the main looper and from worker threads; it keeps only
	 * each line's first word, the callback or method name, for await.
	 */
	final List<String> said = new Vector<String>();

	/** The app's listener: prints each callback with what it carries. */
	final DCSwiperControllerListener listener = (DCSwiperControllerListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[]{DCSwiperControllerListener.class}, (proxy, method, args) -> {
				// No-argument callbacks have null args and print only their name; just the first
				// argument is shown, and for a device list only its first device.
				Object arg = args == null ? "" : args[0];
				if (arg instanceof List) {
					DcBleDevice d = ((List<DcBleDevice>) arg).get(0);
					arg = d.getName() + " " + d.getAddress() + " " + d.getRssi();
				}
				say(method.getName() + " " + arg);
				return null;
			});

	void say(String line) {
		System.out.println(line);
		said.add(line.split(" ")[0]);
	}

	/** Runs the main looper until the callback has come. */
	void await(String callback) throws InterruptedException {
		// There is no timeout: if the callback never comes, the run never ends.
		while (!said.contains(callback)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		ReaderStandIn reader = new ReaderStandIn("P27-0001", "00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC,
				"20261215", "FFFF9876543210E00001");
		CDCSwiperController controller = new CDCSwiperController(RuntimeEnvironment.getApplication(), listener);
		controller.startScan(new String[]{"P27"}, 10);
		reader.found((short) -55);
		await("onDeviceListRefresh");
		controller.stopScan();
		controller.connectDevice("00:11:22:33:44:55", 5);
		await("onDeviceConnected");
		controller.getDeviceInfo();
		// getBatteryStatus, importWorkingKey and calcMac return their results, which are printed;
		// the calls followed by await report through the listener instead.
		say("getBatteryStatus " + controller.getBatteryStatus());
		say("importWorkingKey " + controller.importWorkingKey("11223344556677888877665544332211",
				"0123456789ABCDEFFEDCBA9876543210", "00112233445566778899AABBCCDDEEFF"));
		controller.setSwiperParameters(1, "2");
		reader.present(new ReaderStandIn.Card(1, "6222021234567890123", "2812", "6222021234567890123D2812", ""));
		controller.startSwiper("25.50", 10);
		await("onReturnCardInfo");
		reader.typePin("8642");
		controller.getPinBlock(10);
		await("onReturnPinBlock");
		say("calcMac " + controller.calcMac("0102030405060708090A0B0C"));
		controller.disconnectDevice();
		await("onDeviceDisconnected");
		reader.close();
	}
}
