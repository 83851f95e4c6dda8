/*
 * Groups a device name, connection type and power supply type with a RefrigeratorTemp snapshot,
 * each set once by the constructor and only read afterwards.
 */
package com.valvifen.alberio.cfx.data;

public class DeviceTemp {

    private final String device_name;

    private final String type_of_connection;

    private final String power_supply_type;

    private final RefrigeratorTemp refrigeratorTemp;

    public String getType_of_connection() {
        return type_of_connection;
    }

    public String getPower_supply_type() {
        return power_supply_type;
    }

    public RefrigeratorTemp getRefrigeratorTemp() {
        return refrigeratorTemp;
    }

    public String getDevice_name() {
        return device_name;
    }

    /**
     * The three String parameters share a type, so a swapped pair still compiles; the order must
     * be name, connection type, then power supply type.
     */
    public DeviceTemp(String device_name, String type_of_connection, String power_supply_type, RefrigeratorTemp refrigeratorTemp) {
        this.device_name = device_name;
        this.type_of_connection = type_of_connection;
        this.power_supply_type = power_supply_type;
        this.refrigeratorTemp = refrigeratorTemp;
    }
}
