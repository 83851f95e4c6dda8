package com.valvifen.alberio.cfx.utils;

import com.valvifen.alberio.cfx.constants.Constants;

public class CfxStringUtil {

    /**
     * Returns the temperature units as strings. The two available temperature units supported are:
     *      "°C" and "°F"
     * @param unit - one of the two possible temperature units
     * @return - the string for the given temperature unit
     */

    public static String getStringTemperatureUnitRepresentation(Constants.TemperatureUnit unit){
        // Any value other than Celsius, null included, maps to "°F".
        if(unit == Constants.TemperatureUnit.Celsius)
            return "°C";
        else
            return "°F";
    }

}
