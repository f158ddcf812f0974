/*
 * Measuring system that LocaleUtil picks from the default locale's country.
 */
package com.sollarex.bluefox.rcp.i18n;

public enum Units {
    METRIC,
    IMPERIAL
}
