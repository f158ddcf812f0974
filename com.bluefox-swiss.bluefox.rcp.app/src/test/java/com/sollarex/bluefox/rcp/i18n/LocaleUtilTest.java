/*
 * Checks LocaleUtil's unit choice and conversions by switching the JVM default locale, which is
 * captured when the test is constructed and restored after each test.
 */
package com.sollarex.bluefox.rcp.i18n;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class LocaleUtilTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void metricCountryKeepsCentimetres() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals(Units.METRIC, LocaleUtil.getUnits());
        assertEquals(80, LocaleUtil.cmToCurrentUnits(80));
        assertEquals(80, LocaleUtil.currentUnitsToCm(80));
    }

    @Test
    public void imperialCountryRoundsToWholeInchesAndBack() {
        Locale.setDefault(Locale.US);
        assertEquals(Units.IMPERIAL, LocaleUtil.getUnits());
        // The adult presets' 80 cm are 31.5 inches, shown as 31 and written back as 79 cm.
        assertEquals(31, LocaleUtil.cmToCurrentUnits(80));
        // 31 × 2.54 = 78.74, which rounds to 79, so the round trip loses one centimetre.
        assertEquals(79, LocaleUtil.currentUnitsToCm(31));
    }
}
