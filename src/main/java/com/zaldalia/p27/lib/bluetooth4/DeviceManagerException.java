/*
 * Checked exception from BTLECommand.execute; runNextCommand logs it and disconnects.
 */
package com.zaldalia.p27.lib.bluetooth4;

public class DeviceManagerException extends Exception {
}
