/*
 * Command that asks the device's BluetoothGatt to start service discovery; execute returns whether
 * the request was started, and toString tags the command with the device address.
 */
package com.zaldalia.p27.lib.bluetooth4;

import com.zaldalia.p27.lib.util.DCCharUtils;

public class BTLECommandDiscoverServices extends BTLECommand {

	
	public BTLECommandDiscoverServices(BTLEDeviceManager.BTDeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	@Override
	public boolean execute(BTLEDeviceManager deviceManager) throws DeviceManagerException {
		boolean fSuccess = mDeviceInfo.getGatt().discoverServices();
		DCCharUtils.showLogI(TAG, "Attempting to start service discovery:" + fSuccess);
		return fSuccess;
	}

	@Override
	public String toString() {
		return BTLECommandDiscoverServices.class.getSimpleName() + " addr: " + mDeviceInfo.getDeviceAddress();
	}
}
