/*
 * Checks a request's framing against fixed expected bytes, and checks that a reply failing its
 * check is refused. Response.isValid refuses it, and DeviceImpl.execute throws DeviceException for
 * it, using a SerialPort that needs no hardware.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sollarex.bluefox.rcp.comm.DeviceException;

import jssc.SerialPort;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class ProtocolTest {

	@Test
	public void requestIsFramedWithItsCrcLowByteFirst() throws Exception {
		assertArrayEquals(Hex.decodeHex("02010101fb6b"), new Request(Command.SOFTWARE_VERSION_READ, null).getCommandSequence());
	}

	@Test
	public void replyWithAWrongCrcIsRefused() throws Exception {
		final byte[] reply = Hex.decodeHex("0102040100050002002870");
		assertTrue(new Response(Command.SOFTWARE_VERSION_READ, reply).isValid());
		// Changing one byte without changing the others makes the same frame fail validation.
		reply[5] = 6;
		assertFalse(new Response(Command.SOFTWARE_VERSION_READ, reply).isValid());
		// Accepts every write and answers every read with the altered reply, so execute sees only
		// that frame.
		final SerialPort port = new SerialPort("answers with a wrong CRC") {
			@Override
			public boolean writeBytes(byte[] buffer) {
				return true;
			}

			@Override
			public byte[] readBytes(int byteCount, int timeout) {
				return reply;
			}
		};
		assertThrows(DeviceException.class, () -> DeviceImpl.execute(port, Command.SOFTWARE_VERSION_READ, null));
	}
}
