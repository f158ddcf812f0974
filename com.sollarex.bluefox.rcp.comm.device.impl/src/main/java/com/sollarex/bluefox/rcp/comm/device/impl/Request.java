/*
 * Builds the byte frame for one command: the header, the command byte and the data, followed by
 * their CRC in little-endian order.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Request {
	private Command command;
	private byte[] data;

	public Request(Command command, byte[] data) {
		this.command = command;
		this.data = data;
	}
	
	public byte[] getCommandSequence() {
		//create first part of the command (da, sa, reqLen, cmd, data) to get crc by known length
		final byte cmd[] = new byte[3 + command.reqLen];
		final ByteBuffer commandBuffer = ByteBuffer.wrap(cmd);
		commandBuffer.put(command.da);
		commandBuffer.put(command.sa);
		commandBuffer.put(command.reqLen);
		commandBuffer.put(command.cmd);
		// Copies reqLen minus 1 data bytes, so data may be null only when reqLen is 1, and it must
		// hold at least 2 bytes for the alarm write.
		for (int i = 0; i < command.reqLen - 1; i+=1) {
			commandBuffer.put(data[i]);
		}
		final short crc16 = DeviceHelper.crc16CCITTKermit(cmd);
		final byte[] payload = new byte[3 + command.reqLen + 2];
		final ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
		payloadBuffer.put(cmd);
		payloadBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(crc16);
		return payload;
	}
	

}
