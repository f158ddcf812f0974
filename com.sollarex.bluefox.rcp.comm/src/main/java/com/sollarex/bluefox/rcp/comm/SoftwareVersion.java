/*
 * Immutable revision-and-modified number pair returned by Device.readSoftwareVersion; neither
 * value is checked when it is stored.
 */
package com.sollarex.bluefox.rcp.comm;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SoftwareVersion {

    public final int revision;
    public final int modified;

    public SoftwareVersion(int revision, int modified) {
        this.revision = revision;
        this.modified = modified;
    }

    @Override
    public String toString() {
        // Short-prefix style prints the class name and both fields, e.g. revision 12 and modified
        // 0 give SoftwareVersion[revision=12,modified=0].
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("revision", revision).append("modified", modified).toString();
    }

}
