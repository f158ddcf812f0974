/*
 * Splits a fixed-length reply into its trailing CRC and its data bytes, and compares that CRC with
 * one computed over everything before it.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class Response {
	private int crc;
	private int crcComputed;
	private byte[] data;

	public Response(Command command, byte[] response) {
		final ShortBuffer crcBuffer = ByteBuffer.wrap(response, 5 + command.respLen, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		// Both CRC values pass through a signed short, so their sign extension matches and the
		// comparison holds.
		crc = crcBuffer.get();
		final byte[] checksumDataArray = Arrays.copyOfRange(response, 0, 5 + command.respLen);
		crcComputed = DeviceHelper.crc16CCITTKermit(checksumDataArray);
		if (command.respLen > 0) {
			data = Arrays.copyOfRange(response, 5, 5+command.respLen);
		}
	}
	
	public boolean isValid() {
		if (crc == crcComputed) {
			return true;
		} else {
			return false;
		}
	}
	
	public byte[] getData() {
		return data;
	}
}
