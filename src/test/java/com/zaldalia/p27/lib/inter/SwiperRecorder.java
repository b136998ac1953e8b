/*
 * Records every DCSwiperControllerListener callback through a dynamic proxy: invoke stores the
 * call's name, with a String or Integer first argument, in events, and keeps the last device list
 * or info map seen. await runs the main looper until a named event appears, so callbacks posted
 * there reach the recorder.
 */
package com.zaldalia.p27.lib.inter;

import android.os.Looper;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's listener in the tests: records each callback's name, with its code or PIN block. */
@SuppressWarnings("unchecked")
class SwiperRecorder implements InvocationHandler {

	/**
	 * A Vector, whose methods are synchronized, because await reads it while callbacks add to it.
	 */
	final List<String> events = new Vector<String>();
	volatile List<DcBleDevice> devices;
	volatile Map<String, String> info;
	final DCSwiperControllerListener listener = (DCSwiperControllerListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[]{DCSwiperControllerListener.class}, this);

	/**
	 * Looks only at the first argument; args is null for callbacks without parameters.
	 * onError(2003) is recorded as "onError 2003", and trim turns a bare name such as "onTimeout "
	 * into "onTimeout".
	 */
	public Object invoke(Object proxy, Method method, Object[] args) {
		Object arg = args == null ? "" : args[0];
		if (arg instanceof List) {
			devices = (List<DcBleDevice>) arg;
		} else if (arg instanceof Map) {
			info = (Map<String, String>) arg;
		}
		events.add((method.getName() + " " + (arg instanceof String || arg instanceof Integer ? arg : "")).trim());
		return null;
	}

	/** Runs the main looper until the event has come, for at most 10 seconds. */
	void await(String event) throws InterruptedException {
		// At most 1000 rounds of 10 ms; it checks the whole history, so an event recorded earlier
		// in the test satisfies it at once.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (events.contains(event)) {
				return;
			}
			Thread.sleep(10);
		}
		fail(event + " not in " + events);
	}
}
