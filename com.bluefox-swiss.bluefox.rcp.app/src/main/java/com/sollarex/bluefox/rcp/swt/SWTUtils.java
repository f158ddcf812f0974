package com.sollarex.bluefox.rcp.swt;

import java.awt.Font;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public final class SWTUtils {

    /** AWT draws one point as one pixel, that is at 72 DPI. */
    private static final float AWT_DPI = 72;

    private SWTUtils() {
    }

    /**
     * The AWT font of the SWT font's face and style; with ensureSameSize, its size is scaled from
     * the display's DPI so that it looks as large on screen as the SWT font.
     */
    public static Font toAwtFont(Display display, FontData fontData, boolean ensureSameSize) {
        int style = Font.PLAIN;
        if ((fontData.getStyle() & SWT.BOLD) != 0) {
            style |= Font.BOLD;
        }
        if ((fontData.getStyle() & SWT.ITALIC) != 0) {
            style |= Font.ITALIC;
        }
        final int size = ensureSameSize ? Math.round(fontData.getHeight() * display.getDPI().y / AWT_DPI) : fontData.getHeight();
        return new Font(fontData.getName(), style, size);
    }
}
