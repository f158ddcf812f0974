/*
 * Pairs a title label with a status label that shows the text stored for the current status. Each
 * status text setter stores its text and then reapplies the current status, so texts and status
 * may be set in any order. The title label is created first, so the status label is child index 1,
 * which MainPartTest relies on.
 */
package com.sollarex.bluefox.rcp.parts.widget;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A title and the text of the current device status, which is SEARCHING until it is set.
 */
public class DeviceStatus extends Composite {

    public enum Status {
        OK, ERROR, NOT_CONNECTED, SEARCHING
    }

    private final Label title;
    private final Label status;
    /**
     * Per-status texts; a status that has no entry yet shows as an empty string.
     */
    private final Map<Status, String> texts = new EnumMap<>(Status.class);
    private Status current = Status.SEARCHING;

    public DeviceStatus(Composite parent, int style) {
        super(parent, style);
        title = new Label(this, SWT.NONE);
        status = new Label(this, SWT.NONE);
    }

    public void setTextTitle(String text) {
        title.setText(text);
        title.requestLayout();
    }

    public void setTextStatusOK(String text) {
        setText(Status.OK, text);
    }

    public void setTextStatusError(String text) {
        setText(Status.ERROR, text);
    }

    public void setTextStatusNotConnected(String text) {
        setText(Status.NOT_CONNECTED, text);
    }

    public void setTextStatusSearching(String text) {
        setText(Status.SEARCHING, text);
    }

    public void setStatus(Status status) {
        current = status;
        this.status.setText(texts.getOrDefault(status, ""));
        this.status.requestLayout();
    }

    /**
     * Reapplying the current status refreshes the label when the text of the shown status changes;
     * otherwise it rewrites the same text.
     */
    private void setText(Status status, String text) {
        texts.put(status, text);
        setStatus(current);
    }
}
