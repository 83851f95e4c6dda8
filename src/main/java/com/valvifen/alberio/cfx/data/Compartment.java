/*
 * Mutable holder for one compartment's state: on and compressor flags, actual and target
 * temperature, name, identifier and its Door. Every field is set by the constructor and has a
 * plain getter and setter, with no validation or derived values.
 */
package com.valvifen.alberio.cfx.data;

public class Compartment {
    private String mIdentifier, mName;
    private int mActualTemperature, mTargetTemperature;
    /**
     * Flags are ints, not booleans, so isOn and isCompressorOn return whatever number was stored;
     * this class gives no meaning to any particular value.
     */
    private int mIsOn, mIsCompressorOn;
    /**
     * The Door is held by reference, and its fields are public, so a change made through one
     * holder is seen by every holder of the same Door.
     */
    private Door mDoor;

    public int getActualTemperature() {
        return mActualTemperature;
    }

    public void setActualTemperature(int mActualTemperature) {
        this.mActualTemperature = mActualTemperature;
    }

    public int getTargetTemperature() {
        return mTargetTemperature;
    }

    public void setTargetTemperature(int mTargetTemperature) {
        this.mTargetTemperature = mTargetTemperature;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int isCompressorOn() {
        return mIsCompressorOn;
    }

    public void setIsCompressorOn(int mIsCompressorOn) {
        this.mIsCompressorOn = mIsCompressorOn;
    }

    public Door getDoor() {
        return mDoor;
    }

    public void setDoor(Door mDoor) {
        this.mDoor = mDoor;
    }

    public int isOn() {
        return mIsOn;
    }

    public void setIsOn(int mIsOn) {
        this.mIsOn = mIsOn;
    }

    /**
     * Argument order differs from field order: flags first, then temperatures, then name before
     * identifier; name and identifier are both String, so swapping them still compiles.
     */
    public Compartment(int isOn, int isCompressorOn, int actualTemperature, int targetTemperature,
                       String name, String identifier, Door door) {
        this.mIsOn = isOn;
        this.mIsCompressorOn = isCompressorOn;
        this.mActualTemperature = actualTemperature;
        this.mTargetTemperature = targetTemperature;
        this.mName = name;
        this.mIdentifier = identifier;
        this.mDoor = door;
    }
}
