/*
 * Declares the operations a client uses to drive a refrigerator over a socket connection: opening,
 * reopening and closing it, logging in, and reading or changing the refrigerator's and each
 * compartment's power, temperature, door, unit and battery-protection state. Every method declares
 * IOException, and those that exchange device values also declare CfxProtocolException. The
 * interface itself sets no call order.
 */
package com.valvifen.alberio.cfx.communication;

import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;

import java.io.IOException;
import java.util.List;

public interface ICfxCommunication {

    /**
     * The socket and connection methods here declare only IOException, so callers need not handle
     * CfxProtocolException from them.
     */
    boolean isClosed() throws IOException;

    void reOpenSocket() throws IOException;

    /**
     * Name comes first, then password. Both are String, so swapping them still compiles.
     */
    String setNameAndPassword(String name, String password) throws IOException, CfxProtocolException;

    void disconnect() throws IOException;

    void connect() throws IOException;

    boolean isConnected() throws IOException;

    /**
     * Returns CFXError values, the same type that Refrigerator and RefrigeratorTemp keep in their
     * error lists.
     */
    List<CfxComInterface.CFXError> getErrorCodes() throws IOException, CfxProtocolException;

    /**
     * Compartment-level methods take a compartmentIndex; getCompartmentCount is the only method
     * here that reports how many compartments there are.
     */
    int getTempOfCompartment(int compartmentIndex) throws IOException, CfxProtocolException;

    int getSetTempOfCompartment(int compartmentIndex) throws IOException, CfxProtocolException;

    void setTempUnit(Constants.TemperatureUnit temperatureUnit) throws IOException, CfxProtocolException;

    void setBatteryProtectionMode(Constants.BatteryProtectionMode mode) throws IOException, CfxProtocolException;

    void setTempCompartment(int compartmentIndex, int temp) throws IOException, CfxProtocolException;

    boolean isCompartmentOn(int compartmentIndex) throws IOException, CfxProtocolException;

    boolean isDoorOpen(int compartmentIndex) throws IOException, CfxProtocolException;

    boolean isDoorAlarming(int compartmentIndex) throws IOException, CfxProtocolException;

    Constants.BatteryProtectionMode getBatteryProtectionMode() throws IOException, CfxProtocolException;

    Constants.TemperatureUnit getTempUnit() throws IOException, CfxProtocolException;

    float getDcVoltage() throws IOException, CfxProtocolException;

    boolean isAcAvailable() throws IOException, CfxProtocolException;

    /**
     * Power state is an int rather than a boolean, matching the int on/off flags in the data
     * classes; setRefrigeratorOn takes and returns the same kind of int.
     */
    int isRefrigeratorOn() throws IOException, CfxProtocolException;

    /**
     * Unlike the other reads, declares only IOException and no CfxProtocolException.
     */
    int getCompartmentCount() throws IOException;

    void setCompartmentOn(int compartmentIndex, boolean isOn) throws IOException, CfxProtocolException;

    int setRefrigeratorOn(int isOn) throws IOException, CfxProtocolException;
}
