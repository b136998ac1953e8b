/*
 * Callbacks from BlueManager; conDeviceState after startConnect arrives on a worker thread, not
 * the main thread.
 */
package com.zaldalia.p27.lib.inter;

import com.zaldalia.p27.lib.bluetooth4.DcBleDevice;

public interface BlueStateListener {

	// 1 -- 找到设备, 0 -- 扫描结束
	void scanDeviceState(int state, DcBleDevice device);

	// 0 -- 连接失败, 1 -- 连接成功, 2 -- 断开连接
	void conDeviceState(int state, DcBleDevice device);

	// 设备未连接
	void deviceNoConnect();
}
