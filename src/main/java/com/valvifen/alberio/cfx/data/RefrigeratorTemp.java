/*
 * Fixed snapshot of refrigerator state: booleans for power and AC supply, the unit and
 * battery-protection enums, an array of Compartment and a list of error codes. All fields are
 * final and set only in the constructor, and there are no setters.
 */
package com.valvifen.alberio.cfx.data;

import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.util.ArrayList;
import java.util.List;

public class RefrigeratorTemp {
    /**
     * final only fixes which array is held; the array is stored and returned as given, so its
     * slots can still be replaced through any reference to it.
     */
    private final Compartment[] mCompartments;
    private final boolean mOn, mAcSupply;
    private final Constants.BatteryProtectionMode mBatteryProtectionMode;
    private final Constants.TemperatureUnit mTemperatureUnit;
    private final List<CfxComInterface.CFXError> mErrorCodes = new ArrayList<>();

    /**
     * Unit comes before battery mode here, the reverse of field order; they are different enum
     * types, so swapping them does not compile.
     */
    public RefrigeratorTemp(boolean isOn, boolean isAcSupply, Constants.TemperatureUnit unit, Constants.BatteryProtectionMode batteryProtectionMode,
                            Compartment[] compartments, List<CfxComInterface.CFXError> errorCodes) {
        this.mOn = isOn;
        this.mAcSupply = isAcSupply;
        this.mTemperatureUnit = unit;
        this.mCompartments = compartments;
        this.mBatteryProtectionMode = batteryProtectionMode;
        // Copies the codes into this object's own list, and a null errorCodes throws
        // NullPointerException; getErrorCodes still returns that list itself, so callers can
        // modify it.
        this.mErrorCodes.addAll(errorCodes);
    }

    public Constants.BatteryProtectionMode getBatteryProtectionMode() {
        return mBatteryProtectionMode;
    }

    public Compartment[] getCompartments() {
        return mCompartments;
    }

    public boolean isOn() {
        return mOn;
    }

    public boolean isAcSupply() {
        return mAcSupply;
    }

    public Constants.TemperatureUnit getTemperatureUnit() {
        return mTemperatureUnit;
    }

    public List<CfxComInterface.CFXError> getErrorCodes() {
        return mErrorCodes;
    }

}
