/*
 * Shared string constants: action names for Bluetooth scan, connect, disconnect, initialisation,
 * data read, write and change, RSSI and service events, plus one key name for data.
 */
package com.zaldalia.p27.lib.bluetooth4;

public class BleUtils {
    /**
     * Each value repeats the constant's name after a common dotted prefix, so no two constants
     * share a value.
     */
    public static final String ACTION_BLUETOOTH_SCAN_ADD = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_SCAN_ADD";
    public static final String ACTION_BLUETOOTH_CONNECTED = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_CONNECTED";
    public static final String ACTION_BLUETOOTH_DICONNECT = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_DICONNECT";
    public static final String ACTION_BLUETOOTH_INITOK = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_INITOK";

    public static final String ACTION_BLUETOOTH_DATA_READ = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_DATA_READ";
    public static final String ACTION_BLUETOOTH_DATA_WRITE = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_DATA_WRITE";
    public static final String ACTION_BLUETOOTH_DATA_CHANGE = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_DATA_CHANGE";
    public static final String ACTION_BLUETOOTH_RSSI_READ = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_RSSI_READ";
    public static final String ACTION_BLUETOOTH_BLE_SERVICE_OK = "com.zaldalia.u27.ble.ACTION_BLUETOOTH_BLE_SERVICE_OK";

    public static final String BLUETOOTH_DATA = "com.zaldalia.u27.ble.BLUETOOTH_DATA";

}
