/*
 * Called on BlueCom's reading thread, before the same frame is queued.
 */
package com.zaldalia.p27.lib.bluetooth3;

// 接收回调: 每收到一个完整的数据帧调用一次
public interface posReceived {

    void received(byte[] frame);
}
