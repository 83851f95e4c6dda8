/*
 * Shared string constants for on/off states and degree suffixes, plus the two temperature units.
 */
package com.valvifen.cfx.app;

public class Constants {

    public static final String OFF = "off";
    public static final String ON = "on";
    public static final String CELSIUS_DEGREES = "°C";
    public static final String FAHRENHEIT_DEGREES = "°F";

    public enum TemperatureUnit {
        Celsius,
        Fahrenheit,
    }

}
