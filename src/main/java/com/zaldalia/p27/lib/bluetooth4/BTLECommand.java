/*
 * A queued BLE step; when execute returns false or throws DeviceManagerException, runNextCommand
 * disconnects.
 */
package com.zaldalia.p27.lib.bluetooth4;

// BTLEDeviceManager 命令队列中的一条命令
public abstract class BTLECommand {

	protected static final String TAG = "BTLECommand";

	protected BTLEDeviceManager.BTDeviceInfo mDeviceInfo;

	public BTLECommand(BTLEDeviceManager.BTDeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	public abstract boolean execute(BTLEDeviceManager deviceManager) throws DeviceManagerException;
}
