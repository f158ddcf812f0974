/*
 * Checked exception for device failures, with or without an underlying cause.
 */
package com.sollarex.bluefox.rcp.comm;

public class DeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }

}
