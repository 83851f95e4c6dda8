/*
 * Mutable model of a whole refrigerator: model, compartments, on and AC flags, battery-protection
 * mode, temperature unit, alarm level, DC voltage, WiFi modules, error codes and features. The two
 * constructors fill it differently. The full one copies each list it is given into the object's
 * own ArrayList. The short one keeps the caller's compartment list, leaves model null and leaves
 * the other lists empty. After construction every field is read through a getter and replaced
 * through a setter, with lists passed and returned by reference.
 */
package com.valvifen.alberio.cfx.data;

import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.util.ArrayList;
import java.util.List;

public class Refrigerator {

    /**
     * Starts empty so the full constructor can addAll into it; the short constructor and
     * setCompartments replace it with the caller's list instead.
     */
    private List<Compartment> mCompartments = new ArrayList<>();
    private String mModel;
    private int mIsOn, mIsAcOn, mIsDoorAlarming;
    private Constants.BatteryProtectionMode mBatteryProtectionMode;
    private Constants.TemperatureUnit mTemperatureUnit;
    private int mTempAlarmLevel;
    private double mDcVoltage;
    private List<WiFiModule> mWiFiModuleList = new ArrayList<>();
    private List<CfxComInterface.CFXError> mErrorCodes = new ArrayList<>();
    /**
     * A raw List; it stays empty when the full constructor receives null features.
     */
    private List mFeatures = new ArrayList<>();

    public Refrigerator(String model, List<Compartment> compartments, int isOn, int isAcOn,
                        Constants.TemperatureUnit unit, int tempAlarmLevel, double dcVoltage,
                        Constants.BatteryProtectionMode batteryProtectionMode, List<WiFiModule> wiFiModuleList,
                        List<CfxComInterface.CFXError> errorCodes, List features) {
        this.mModel = model;
        // addAll copies the elements into this object's own list, so later changes to the caller's
        // list do not show here. A null compartments, wiFiModuleList or errorCodes argument throws
        // NullPointerException.
        this.mCompartments.addAll(compartments);
        this.mIsOn = isOn;
        this.mIsAcOn = isAcOn;
        this.mTemperatureUnit = unit;
        this.mTempAlarmLevel = tempAlarmLevel;
        this.mDcVoltage = dcVoltage;
        this.mBatteryProtectionMode = batteryProtectionMode;
        this.mWiFiModuleList.addAll(wiFiModuleList);
        this.mErrorCodes.addAll(errorCodes);
        // features is the only list argument checked for null; null leaves mFeatures empty rather
        // than null.
        if (features != null) this.mFeatures.addAll(features);
    }

    /**
     * Parameter order differs from the full constructor: here battery mode comes before unit,
     * while there it comes after dcVoltage. Model stays null, and the WiFi, error and feature
     * lists keep their empty initial lists.
     */
    public Refrigerator(List<Compartment> compartments, int isOn, int isAcOn, Constants.BatteryProtectionMode batteryProtectionMode,
                        Constants.TemperatureUnit unit, int tempAlarmLevel, double dcVoltage) {
        // Stores the caller's list itself, not a copy, so changes made through either reference
        // are shared.
        this.mCompartments = compartments;
        this.mIsOn = isOn;
        this.mIsAcOn = isAcOn;
        this.mBatteryProtectionMode = batteryProtectionMode;
        this.mTemperatureUnit = unit;
        this.mTempAlarmLevel = tempAlarmLevel;
        this.mDcVoltage = dcVoltage;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    /**
     * Returns the internal list, so callers can add or remove compartments in place.
     */
    public List<Compartment> getCompartments() {
        return mCompartments;
    }

    /**
     * Setters store the given reference without copying or null checks, so passing null here makes
     * the matching getter return null.
     */
    public void setCompartments(List<Compartment> mCompartments) {
        this.mCompartments = mCompartments;
    }

    public int isOn() {
        return mIsOn;
    }

    public void setIsOn(int mIsOn) {
        this.mIsOn = mIsOn;
    }

    public int isAcOn() {
        return mIsAcOn;
    }

    public void setIsAcOn(int mIsAcOn) {
        this.mIsAcOn = mIsAcOn;
    }

    public Constants.BatteryProtectionMode getBatteryProtectionMode() {
        return mBatteryProtectionMode;
    }

    public void setBatteryProtectionMode(Constants.BatteryProtectionMode mBatteryProtectionMode) {
        this.mBatteryProtectionMode = mBatteryProtectionMode;
    }

    public Constants.TemperatureUnit getTemperatureUnit() {
        return mTemperatureUnit;
    }

    public void setTemperatureUnit(Constants.TemperatureUnit mTemperatureUnit) {
        this.mTemperatureUnit = mTemperatureUnit;
    }

    public double getDcVoltage() {
        return mDcVoltage;
    }

    public void setDcVoltage(double mDcVoltage) {
        this.mDcVoltage = mDcVoltage;
    }

    public int getTempAlarmLevel() {
        return mTempAlarmLevel;
    }

    public void setTempAlarmLevel(int mTempAlarmLevel) {
        this.mTempAlarmLevel = mTempAlarmLevel;
    }

    public List<WiFiModule> getWiFiModuleList() {
        return mWiFiModuleList;
    }

    public void setWiFiModuleList(List<WiFiModule> mWiFiModuleList) {
        this.mWiFiModuleList = mWiFiModuleList;
    }

    public List<CfxComInterface.CFXError> getErrorCodes() {
        return mErrorCodes;
    }

    public void setErrorCodes(List<CfxComInterface.CFXError> mErrorCodes) {
        this.mErrorCodes = mErrorCodes;
    }

    public List getFeatures() {
        return mFeatures;
    }

    public void setFeatures(List features) {
        mFeatures = features;
    }
}
