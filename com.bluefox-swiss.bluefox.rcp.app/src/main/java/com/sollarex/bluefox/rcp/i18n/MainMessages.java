/*
 * Each public String field receives, by reflection on its name, the text of the same key, so a
 * field must match a key exactly. MainPartTest fills them this way from the resource bundle, and a
 * field without a key throws MissingResourceException.
 */
package com.sollarex.bluefox.rcp.i18n;

/**
 * The texts of the main part, filled by the e4 translation service from MainMessages.properties.
 */
public class MainMessages {
    public String sliderGroupTitle;
    public String timeSliderLabel;
    public String timeSliderUnits;
    public String depthSliderLabel;
    public String depthSliderUnitCentimeter;
    public String depthSliderUnitInch;
    public String presetsGroupTitle;
    public String presetsWarningLabel;
    public String presetsProfilePassive;
    public String presetsProfileNonSwimmerChild;
    public String presetsProfileSwimmerChild;
    public String presetsProfileNonSwimmerAdult;
    public String presetsProfileSwimmerAdult;
    public String deviceStatusTitle;
    public String deviceStatusOK;
    public String deviceStatusError;
    public String deviceStatusNotConnected;
    public String deviceStatusSearching;
}
