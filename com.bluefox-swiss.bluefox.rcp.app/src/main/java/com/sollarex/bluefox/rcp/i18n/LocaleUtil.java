package com.sollarex.bluefox.rcp.i18n;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Units of the default locale's country, and the depth conversions between centimetres and them.
 */
public final class LocaleUtil {

    /** Countries that measure in inches. */
    private static final List<String> IMPERIAL_COUNTRIES = Arrays.asList("US", "LR", "MM");
    private static final double CM_PER_INCH = 2.54;

    private LocaleUtil() {
    }

    public static Units getUnits() {
        return IMPERIAL_COUNTRIES.contains(Locale.getDefault().getCountry()) ? Units.IMPERIAL : Units.METRIC;
    }

    /** Unchanged in metric, whole inches (rounded) in imperial. */
    public static int cmToCurrentUnits(int cm) {
        return getUnits() == Units.METRIC ? cm : (int) Math.round(cm / CM_PER_INCH);
    }

    public static int currentUnitsToCm(int value) {
        return getUnits() == Units.METRIC ? value : (int) Math.round(value * CM_PER_INCH);
    }
}
