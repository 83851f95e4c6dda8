/*
 * Holds shared on/off labels, degree-sign unit suffixes, and the temperature-unit and
 * battery-protection enums used by the interface and data classes.
 */
package com.valvifen.alberio.cfx.constants;

public class Constants {

    public static final String ON = "on";

    public static final String OFF = "off";

    public static final String CELSIUS_DEGREES = "\u00B0C";

    public static final String FAHRENHEIT_DEGREES = "\u00B0F";

    public enum TemperatureUnit {
        Celsius, Fahrenheit
    }

    public enum BatteryProtectionMode {
        High, Medium, Low
    }

}
