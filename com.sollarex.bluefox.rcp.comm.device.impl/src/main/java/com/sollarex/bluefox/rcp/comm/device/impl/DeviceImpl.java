/*
 * Talks to one device over an already opened serial port. Each operation builds a Request, writes
 * it, reads a fixed-length reply within a timeout, checks its CRC through Response and decodes the
 * data bytes. The instance methods hand every failure to callers as a DeviceException, including
 * timeouts and CRC mismatches. The static probe reuses the same exchange to tell whether a port
 * has a device behind it.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import com.sollarex.bluefox.rcp.comm.AlarmSettings;
import com.sollarex.bluefox.rcp.comm.Device;
import com.sollarex.bluefox.rcp.comm.DeviceException;
import com.sollarex.bluefox.rcp.comm.SoftwareVersion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceImpl implements Device {
	private static final Logger LOG  = LoggerFactory.getLogger(DeviceImpl.class);
	/**
	 * Milliseconds jssc waits for the full reply before throwing a timeout.
	 */
	private static int SERIAL_TIMEOUT = 500;
	private SerialPort serialPort;

	public DeviceImpl(SerialPort serialPort) {
		Validate.notNull(serialPort, "serialPort must not be null");
		this.serialPort = serialPort;
	}



	@Override
	public AlarmSettings readAlarmSettings() throws DeviceException {
		try {
			final byte[] response = execute(serialPort, Command.ALARM_READ, null);
			// The reply bytes are masked, so both values come out between 0 and 255.
			final int depth = response[0] & 0xFF;
			final int time = response[1] & 0xFF;
			LOG.debug("readAlarmSettings() [depth={}, time={}]", depth, time);
			return new AlarmSettings(depth, time);
		} catch (Exception e) {
			throw new DeviceException("Error reading alarm settings", e);
		}
	}
	
	@Override
	public void writeAlarmSettings(AlarmSettings alarmSettings) throws DeviceException {
		Validate.notNull(alarmSettings, "alarmSettings must not be null");
		// Only the low 8 bits of each value are sent, so a depth of 300 goes out as 44.
		final byte[] data = new byte[2];
		data[0] = (byte)alarmSettings.depth;
		data[1] = (byte)alarmSettings.time;
		try {
			LOG.debug("writeAlarmSettings() [depth={}, time={}]", alarmSettings.depth, alarmSettings.time);
			execute(serialPort, Command.ALARM_WRITE, data);
		} catch (Exception e) {
			throw new DeviceException("Error writing alarm settings", e);
		}
		
	}

	@Override
	public SoftwareVersion readSoftwareVersion() throws DeviceException {
		try {
			final byte[] data = execute(serialPort, Command.SOFTWARE_VERSION_READ, null);
			// The four reply bytes are two little-endian shorts: bytes 0x34 0x12 give 0x1234, and
			// values above 0x7FFF come out negative.
			final ShortBuffer dataBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			final int revision = dataBuffer.get(0);
			final int modified = dataBuffer.get(1);
			return new SoftwareVersion(revision, modified);
		} catch (Exception e) {
			throw new DeviceException("Error reading software version", e);
		}
	}

	
	@Override
	public String getSerialPortName() {
		return serialPort.getPortName();
	}

	
	static byte[] execute(SerialPort serialPort, Command command, byte[] data) throws SerialPortException, SerialPortTimeoutException, DeviceException {
		final Request request = new Request(command, data);
		final byte[] commandSequence = request.getCommandSequence();
		LOG.debug("Command request {}: [{}]", command.name(), Hex.encodeHexString(commandSequence));
		serialPort.writeBytes(commandSequence);
		// The expected length is a 5-byte head, the command's data bytes and a 2-byte CRC: 11
		// bytes for a version read and 7 for an alarm write.
		final byte responseBuffer[] = serialPort.readBytes(5 + command.respLen + 2, SERIAL_TIMEOUT);
		LOG.debug("Command response: [{}]", Hex.encodeHexString(responseBuffer));
		final Response response = new Response(command, responseBuffer);
		if (response.isValid()) {
			// This is null for commands whose respLen is 0, such as the alarm write.
			return response.getData();
		} else {
			LOG.error("CRC error");
			throw new DeviceException("CRC error");
		}
	}
	
	public static boolean isBlueFoxDevice(SerialPort serialPort) {
		Validate.notNull(serialPort, "serialPort must not be null");
		// Any exception makes the probe return false, whether a timeout, a port error or a CRC
		// mismatch. The port is left open for the caller to close.
		boolean retVal = true;
		try {
			final byte[] data = execute(serialPort, Command.SOFTWARE_VERSION_READ, null);
			final ShortBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int revision = buf.get(0);
			int modified = buf.get(1);
			LOG.debug("BlueFox device detected. [serialPort={}, softwareVersion={}.{}]", serialPort.getPortName(), revision, modified);
		} catch (Exception e) {
			retVal = false;
		}
		return retVal;
	}
	


}
