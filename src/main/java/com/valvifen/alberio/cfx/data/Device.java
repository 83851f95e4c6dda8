/*
 * Read-only snapshot of a device's reported values: model, compartment count, on and AC flags,
 * mAbsLevel, unit as a String, alarm level, DC voltage and three Lists. Fields are final and set
 * only by the constructor, but the Lists are stored and returned by reference, so their contents
 * can still change.
 */
package com.valvifen.alberio.cfx.data;

import java.util.List;

public class Device {

    private final String mModel;

    /**
     * A count, unlike Refrigerator, which keeps a List of Compartment objects.
     */
    private final int mCompartments;

    private final int mIsOn;

    private final int mIsAcOn;

    private final int mAbsLevel;

    /**
     * A free String rather than Constants.TemperatureUnit, so nothing limits its values.
     */
    private final String mTemperatureUnit;

    private final int mTempAlarmLevel;

    private final double mDcVoltage;

    /**
     * Raw Lists with no element type; callers must cast elements when reading them.
     */
    private final List mCommunication;

    private final List mErrors;

    private final List mFeatures;

    public String getModel() {
        return this.mModel;
    }

    public int getCompartments() {
        return this.mCompartments;
    }

    public String getTemperatureUnit() {
        return mTemperatureUnit;
    }

    public int isOn() {
        return mIsOn;
    }

    public int isAcOn() {
        return mIsAcOn;
    }

    public int getAbsLevel() {
        return mAbsLevel;
    }

    public int getTempAlarmLevel() {
        return mTempAlarmLevel;
    }

    public double getDcVoltage() {
        return mDcVoltage;
    }

    public List getCommunication() {
        return mCommunication;
    }

    public List getErrors() {
        return mErrors;
    }

    public List getFeatures() {
        return mFeatures;
    }

    /**
     * The unit parameter fills mTemperatureUnit; the three Lists are kept as given, not copied.
     */
    public Device(String model, int compartments, int isOn, int isAcOn, int absLevel,
                  String unit, int tempAlarmLevel, double dcVoltage, List communication,
                  List errors, List features) {
        mModel = model;
        mCompartments = compartments;
        mIsOn = isOn;
        mIsAcOn = isAcOn;
        mAbsLevel = absLevel;
        mTemperatureUnit = unit;
        mTempAlarmLevel = tempAlarmLevel;
        mDcVoltage = dcVoltage;
        mCommunication = communication;
        mErrors = errors;
        mFeatures = features;
    }
}
