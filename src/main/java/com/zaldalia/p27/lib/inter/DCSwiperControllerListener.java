/*
 * Callbacks an app implements to follow the swiper controller: scanning and the device list,
 * connection changes, waiting and card detection, card data, PIN block, cancel key, timeout and
 * error codes. The app hands it to a CDCSwiperController when constructing one.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

public interface DCSwiperControllerListener {

	void onDeviceScanning();

	void onDeviceListRefresh(List<DcBleDevice> devices);

	void onDeviceScanStopped();

	void onDeviceConnected();

	void onDeviceConnectedFailed();

	void onDeviceDisconnected();

	void onWaitingForDevice();

	void onReturnDeviceInfo(Map<String, String> deviceInfo);

	void onWaitingForCardSwipe();

	void onDetectedCard();

	void onReturnCardInfo(Map<String, String> cardInfo);

	void onNeedInsertICCard();

	void onPressCancleKey();

	void onReturnPinBlock(String pinBlock);

	void onTimeout();

	void onError(int errorCode);
}
