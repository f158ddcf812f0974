#!/usr/bin/env python3
"""Stand-in for the alarm device, which is not here: a plain program that serves the device's
serial protocol on a pseudo-terminal linked under a serial-port name, and keeps the alarm settings
that it is sent in memory. Each request served is printed. The link is removed when it stops.

Usage (as root to link under /dev): python3 stubs/device.py [/dev/ttyACM90]
"""
import os
import signal
import sys
import tty

SOFTWARE_VERSION_READ, ALARM_READ, ALARM_WRITE = 0x01, 0x03, 0x04
REVISION, MODIFIED = 5, 2


def crc16_kermit(data):
    crc = 0
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0x8408 if crc & 1 else crc >> 1
    return crc


def read_exactly(fd, count):
    data = b""
    while len(data) < count:
        data += os.read(fd, count - len(data))
    return data


def main():
    link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyACM90"
    master, slave = os.openpty()
    tty.setraw(slave)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    depth, time = 5, 5
    print(f"device stand-in on {link}", flush=True)
    try:
        while True:
            head = read_exactly(master, 3)
            rest = read_exactly(master, head[2] + 2)
            request = head + rest[:-2]
            if int.from_bytes(rest[-2:], "little") != crc16_kermit(request):
                print(f"CRC error: {(head + rest).hex()}", flush=True)
                continue
            cmd, data = request[3], request[4:]
            if cmd == SOFTWARE_VERSION_READ:
                reply = REVISION.to_bytes(2, "little") + MODIFIED.to_bytes(2, "little")
            elif cmd == ALARM_READ:
                reply = bytes([depth, time])
            elif cmd == ALARM_WRITE:
                depth, time = data
                reply = b""
            else:
                print(f"unknown command: {request.hex()}", flush=True)
                continue
            print(f"request {request.hex()}: depth={depth} time={time}", flush=True)
            frame = bytes([request[1], request[0], len(reply), cmd, 0]) + reply
            os.write(master, frame + crc16_kermit(frame).to_bytes(2, "little"))
    finally:
        os.remove(link)


if __name__ == "__main__":
    main()
