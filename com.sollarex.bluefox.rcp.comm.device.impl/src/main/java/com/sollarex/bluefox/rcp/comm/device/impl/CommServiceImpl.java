/*
 * Scans every serial port the system lists, opening each at 38400 baud, 8 data bits, 1 stop bit
 * and no parity, and probes it with a software-version request through DeviceImpl. The first port
 * that answers with a valid frame is kept open and wrapped in a device. Other ports are closed
 * before the next one is tried.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import com.sollarex.bluefox.rcp.comm.CommService;
import com.sollarex.bluefox.rcp.comm.Device;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommServiceImpl implements CommService {
	private static final Logger LOG  = LoggerFactory.getLogger(CommServiceImpl.class);
	private static final int BAUD_RATE = 38400;
	private static final int DATA_BITS = 8;
	private static final int STOP_BITS = 1;
	private static final int PARITY = 0;

	
	@Override
	public Device findDevice() {
		LOG.debug("Detecting Bluefox devices ...");
		final String[] portNames = SerialPortList.getPortNames();
		LOG.debug("Number of serial ports: {}", portNames.length);
		for (int i = 0; i < portNames.length; i += 1) {
			LOG.debug("Testing serial port ... [{}]", portNames[i]);
			final SerialPort serialPort = new SerialPort(portNames[i]);
			try {
				serialPort.openPort();
				serialPort.setParams(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);
				if (DeviceImpl.isBlueFoxDevice(serialPort)) {
					// The port is not closed here: the returned device keeps using it, so whoever
					// holds the device owns the open port.
					return new DeviceImpl(serialPort);
				} else {
					serialPort.closePort();
					continue;
				}
			} catch (Exception e) {
				LOG.debug("Error communicating with  serial port. Closing. [serialPort={}]", portNames[i]);
				// A port that throws is closed here; a close failure is logged and the scan moves
				// on.
				try {
					serialPort.closePort();
					LOG.debug("Serial port closed");
				} catch (Exception ex) {
					LOG.error("Error closing serial port", ex);
					continue;
				}

			}
		}
		// Null means no port was listed or none answered, so callers must check for it.
		return null;
	}
}
