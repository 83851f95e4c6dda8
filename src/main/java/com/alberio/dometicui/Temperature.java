package com.alberio.dometicui;

/**
 * This class contains helper's methods to convert Celsius/Fahrenheit values and return them in different string formats.
 */
public class Temperature {

	private static final String CELSIUS_UNIT = "°C";
	private static final String FAHRENHEIT_UNIT = "°F";

	private static final double CONVERSION_FACTOR = 1.8;
	private static final int CONVERSION_CONSTANT = 32;
	private static final int CELSIUS_TO_FAHRENHEIT_ZERO_CONSTANT = 0;

	/**
	 * Return a string value such as:
	 * [°C] -> [Celsius value]
	 * [°F] -> [Fahrenheit value]
	 */
	public static String convertTemperatureValueToString(final boolean isCelsiusUnit, final int temperatureCelsius) {
		// Full conversion: 20 gives "68.0" in Fahrenheit, while Celsius is shown as the plain
		// integer.
		return convertTemperatureToString(isCelsiusUnit, temperatureCelsius, CONVERSION_CONSTANT);
	}

	/**
	 * Return a temperature step as a string such as:
	 * [°C] -> [Celsius value]
	 * [°F] -> [Celsius value scaled to Fahrenheit, without the 32 offset]
	 */
	public static String convertTemperatureUnitToString(final boolean isCelsiusUnit, final int temperatureCelsius) {
		// A step carries no offset, so 2 gives "3.6" in Fahrenheit.
		return convertTemperatureToString(isCelsiusUnit, temperatureCelsius, CELSIUS_TO_FAHRENHEIT_ZERO_CONSTANT);
	}

	/**
	 * Return a Fahrenheit value from a Celsius value
	 */
	public static int convertCelsiusToFahrenheit(final int temperatureCelsius) {
		// The cast truncates toward zero, so 21 gives 69.8, which is returned as 69.
		return (int) ((CONVERSION_FACTOR * temperatureCelsius) + CONVERSION_CONSTANT);
	}

	/**
	 * Return a Celsius value from a Fahrenheit value
	 */
	public static int convertFahrenheitToCelsius(final int temperatureFahrenheit) {
		// This also truncates toward zero: 70 gives 21.1, returned as 21, and 0 gives -17.8,
		// returned as -17.
		return (int) ((temperatureFahrenheit - CONVERSION_CONSTANT) / CONVERSION_FACTOR);
	}

	/**
	 * Return an Celsius/Fahrenheit value as a string depending of the unit
	 * Convert the temperature in Fahrenheit as needed with a specific constant if conversion required
	 */
	private static String convertTemperatureToString(final boolean isCelsiusUnit, final int temperatureCelsius, final int constant) {
		if (isCelsiusUnit) {
			return String.valueOf(temperatureCelsius);
		} else {
			// Formats with the default locale, so the decimal separator may be a comma.
			return String.format("%.1f", (temperatureCelsius * CONVERSION_FACTOR) + constant);
		}
	}

	/**
	 * Return the Measure unit into a string. Eg: 
	 * "°C" for Celsius unit
	 * "°F" for Fahrenheit unit
	 */
	public static String getTemperatureUnitString(final boolean isCelsiusUnit) {
		if (isCelsiusUnit) {
			return CELSIUS_UNIT;
		}
		return FAHRENHEIT_UNIT;
	}
}
