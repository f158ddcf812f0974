/*
 * Immutable depth-and-time pair that Device reads and writes as alarm settings; both fields are
 * fixed at construction.
 */
package com.sollarex.bluefox.rcp.comm;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AlarmSettings {

    public final int depth;
    public final int time;

    /**
     * Values are stored as given, with no range check, so zero or negative values pass through.
     */
    public AlarmSettings(int depth, int time) {
        this.depth = depth;
        this.time = time;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("depth", depth).append("time", time).toString();
    }

}
