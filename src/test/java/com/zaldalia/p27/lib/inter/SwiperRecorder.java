package com.zaldalia.p27.lib.inter;

import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's listener in the tests: records each callback as "name" or "name value". */
class SwiperRecorder implements DCSwiperControllerListener {

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	volatile List<DcBleDevice> devices;
	volatile Map<String, String> info;

	/** Runs the main looper until the event has come, for at most 10 seconds. */
	void await(String event) throws InterruptedException {
		for (int i = 0; i < 1000 && !events.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!events.contains(event)) {
			fail(event + " not in " + events);
		}
	}

	public void onDeviceScanning() { events.add("onDeviceScanning"); }
	public void onDeviceListRefresh(List<DcBleDevice> list) { devices = list; events.add("onDeviceListRefresh"); }
	public void onDeviceScanStopped() { events.add("onDeviceScanStopped"); }
	public void onDeviceConnected() { events.add("onDeviceConnected"); }
	public void onDeviceConnectedFailed() { events.add("onDeviceConnectedFailed"); }
	public void onDeviceDisconnected() { events.add("onDeviceDisconnected"); }
	public void onWaitingForDevice() { events.add("onWaitingForDevice"); }
	public void onReturnDeviceInfo(Map<String, String> map) { info = map; events.add("onReturnDeviceInfo"); }
	public void onWaitingForCardSwipe() { events.add("onWaitingForCardSwipe"); }
	public void onDetectedCard() { events.add("onDetectedCard"); }
	public void onReturnCardInfo(Map<String, String> map) { info = map; events.add("onReturnCardInfo"); }
	public void onNeedInsertICCard() { events.add("onNeedInsertICCard"); }
	public void onPressCancleKey() { events.add("onPressCancleKey"); }
	public void onReturnPinBlock(String pinBlock) { events.add("onReturnPinBlock " + pinBlock); }
	public void onTimeout() { events.add("onTimeout"); }
	public void onError(int code) { events.add("onError " + code); }
}
