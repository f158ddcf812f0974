/*
 * Supplies the Device that callers use for alarm and version access.
 */
package com.sollarex.bluefox.rcp.comm;

public interface CommService {

    Device findDevice();

}
