/*
 * Lists the supported requests. The first four values of each are sent in order as the frame
 * start, reqLen counts the command byte plus the data bytes, and respLen counts the data bytes
 * expected back.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

public enum Command {
	SOFTWARE_VERSION_READ((byte)0x02, (byte)0x01, (byte)0x01, (byte)0x01, 0x04),
	ALARM_READ((byte)0x02, (byte)0x01, (byte)0x01, (byte)0x03, 0x02),
	ALARM_WRITE((byte)0x02, (byte)0x01, (byte)0x03, (byte)0x04, 0x00);
	final byte da;
	final byte sa;
	final byte reqLen;
	final byte cmd;
	final int respLen;


	private Command(byte da, byte sa, byte reqLen, byte cmd, int respLen) {
		this.da = da;
		this.sa = sa;
		this.reqLen = reqLen;
		this.cmd = cmd;
		this.respLen = respLen;
	}
}
