package com.sollarex.bluefox.rcp.comm.device.impl;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs stubs/device.py, the device stand-in, on a serial-port link that sorts before the others.
 */
public class DeviceStandIn implements AutoCloseable {
	public static final String PORT = "/dev/ttyACM89";
	private final Process process;

	public DeviceStandIn() throws Exception {
		process = new ProcessBuilder("python3", "../stubs/device.py", PORT).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/device-stand-in.log"))).start();
		for (int i = 0; i < 50 && !Files.isSymbolicLink(Paths.get(PORT)); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Sends a signal to the stand-in: STOP leaves its port open but silent, CONT resumes it.
	 */
	public void signal(String name) throws Exception {
		new ProcessBuilder("kill", "-" + name, Long.toString(process.pid())).start().waitFor();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
