/*
 * Operations on one device; each read or write may fail with DeviceException.
 */
package com.sollarex.bluefox.rcp.comm;

public interface Device {

    AlarmSettings readAlarmSettings() throws DeviceException;

    void writeAlarmSettings(AlarmSettings alarmSettings) throws DeviceException;

    SoftwareVersion readSoftwareVersion() throws DeviceException;

    String getSerialPortName();

}
