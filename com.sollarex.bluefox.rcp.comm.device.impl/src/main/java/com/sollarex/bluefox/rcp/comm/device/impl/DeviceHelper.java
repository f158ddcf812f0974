/*
 * Holds the 16-bit CRC used both to build and to check device frames.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

public final class DeviceHelper {
	
	private DeviceHelper() {
	}
	
	public static short crc16CCITTKermit(byte[] bytes) {
		int crc = 0x0000;
		int polynomial = 0x8408;
		int b = 0;
		// Each byte is folded in low bit first with the reflected polynomial 0x8408, starting from
		// zero.
		for (byte c: bytes) {
			crc ^= (c & 0xFF);
			for (int i=0; i<8; i++) {
				b = crc & 1;
				crc >>= 1;
				if (b != 0) {
					crc ^= polynomial;
				}
			}
		}
		crc &= 65535;
		// The cast returns results of 0x8000 and above as negative shorts.
		return (short)crc ;
	}
}
