/*
 * Runs CommServiceImpl against DeviceStandIn's serial link, so these tests need python3 and
 * Linux's /proc. One test checks discovery, the version read and a write of alarm settings read
 * back. The other pauses the process with STOP so its port stays open but silent, and expects
 * findDevice to return null. It resumes the process with CONT in finally so that close can end it.
 * It then scans /proc/self/fd for any descriptor still linked to the port.
 */
package com.sollarex.bluefox.rcp.comm.device.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.sollarex.bluefox.rcp.comm.AlarmSettings;
import com.sollarex.bluefox.rcp.comm.Device;
import com.sollarex.bluefox.rcp.comm.SoftwareVersion;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class CommServiceImplTest {

	@Test
	public void findsTheDeviceAndKeepsTheAlarmSettingsWritten() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn()) {
			final Device device = new CommServiceImpl().findDevice();
			assertEquals(DeviceStandIn.PORT, device.getSerialPortName());
			final SoftwareVersion version = device.readSoftwareVersion();
			assertEquals(5, version.revision);
			assertEquals(2, version.modified);
			assertEquals(5, device.readAlarmSettings().depth);
			device.writeAlarmSettings(new AlarmSettings(80, 20));
			final AlarmSettings read = device.readAlarmSettings();
			assertEquals(80, read.depth);
			assertEquals(20, read.time);
		}
	}

	@Test
	public void findsNoDeviceWhenNoPortAnswersAndClosesThePorts() throws Exception {
		try (DeviceStandIn standIn = new DeviceStandIn()) {
			standIn.signal("STOP");
			try {
				assertNull(new CommServiceImpl().findDevice());
			} finally {
				standIn.signal("CONT");
			}
			// toRealPath resolves the link to the actual device, so it can be compared with each
			// descriptor's readlink target.
			final Path port = Paths.get(DeviceStandIn.PORT).toRealPath();
			try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
				for (Path fd : fds) {
					try {
						assertNotEquals(port, Files.readSymbolicLink(fd));
					} catch (NoSuchFileException e) {
						// Another thread closed this descriptor after it was listed.
					}
				}
			}
		}
	}
}
