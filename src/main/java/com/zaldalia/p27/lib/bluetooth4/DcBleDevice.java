/*
 * Fixed name, address and RSSI of a scanned or connected reader; BlueManager uses RSSI 0 for a BLE
 * device it did not see in a scan.
 */
package com.zaldalia.p27.lib.bluetooth4;

public class DcBleDevice {

    private String name;
    private String address;
    private int rssi;

    public DcBleDevice(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
