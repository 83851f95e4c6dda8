/*
 * Static helpers that convert whole Celsius values to Fahrenheit and format them with a unit
 * symbol. The value formatter adds the 32 offset, while the unit formatter only multiplies by 1.8,
 * so 20 gives "68.0" and "36.0" respectively.
 */
package com.alberio.dometicseekbar;

public class Temperature {

    private static final String CELSIUS_UNIT = "\u00B0C";
    private static final String FAHRENHEIT_UNIT = "\u00B0F";
    private static final double CONVERSION_FACTOR = 1.8;
    private static final int CELSIUS_TO_FAHRENHEIT_ZERO_CONSTANT = 0;
    private static final int CONVERSION_CONSTANT = 32;

    public static String convertTemperatureValueToString(boolean isCelsius, int progress) {
        return convertTemperatureToString(isCelsius, progress, CONVERSION_CONSTANT);
    }

    public static String convertTemperatureUnitToString(boolean isCelsius, int progress) {
        return convertTemperatureToString(isCelsius, progress, CELSIUS_TO_FAHRENHEIT_ZERO_CONSTANT);
    }

    public static int convertCelsiusToFahrenheit(int temperatureInCelsius) {
        // The cast truncates toward zero: 37 gives 98.6 and then 98.
        return (int)(temperatureInCelsius * CONVERSION_FACTOR + CONVERSION_CONSTANT);
    }

    public static int convertFahrenheitToCelsius(int temperatureInFahrenheit) {
        return (int) ((temperatureInFahrenheit-CONVERSION_CONSTANT)/CONVERSION_FACTOR);
    }

    /**
     * Celsius is returned as the plain integer; Fahrenheit gets one decimal and the default
     * locale's decimal separator.
     */
    private static String convertTemperatureToString(boolean isCelsius, int progress, int conversionConstant) {
        return (isCelsius ?
                String.valueOf(progress) :
                        String.format("%.1f", (progress * CONVERSION_FACTOR + conversionConstant)));
    }

    public static String getTemperatureUnitString(boolean isCelsius) {
        return (isCelsius ? CELSIUS_UNIT : FAHRENHEIT_UNIT);
    }
}
