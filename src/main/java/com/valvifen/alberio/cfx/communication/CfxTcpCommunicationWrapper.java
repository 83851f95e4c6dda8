/*
 * Implements ICfxCommunication by forwarding each call to a single CfxTcpCommunication connection.
 * It converts between the connection's raw values and the app's enums for temperature unit and
 * battery protection. Most calls get the connection through a synchronized accessor that replaces
 * a missing or disconnected one, so callers need not connect first. isConnected, isClosed and
 * reOpenSocket use the current connection directly, and disconnect runs as a background task.
 */
package com.valvifen.alberio.cfx.communication;

import android.os.AsyncTask;

import com.google.inject.Singleton;
import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;
import com.valvifen.alberio.cfx.tcp.CfxTcpCommunication;

import java.io.IOException;
import java.util.List;

@Singleton
public class CfxTcpCommunicationWrapper implements ICfxCommunication {

    /**
     * The current connection. getTcpConnection replaces it, while isConnected, isClosed and
     * reOpenSocket read it directly.
     */
    private CfxTcpCommunication mCfxCommunication;

    /**
     * Every operation goes through here. A missing or disconnected connection is replaced by a new
     * one to the host and port of the system properties cfx.box.host and cfx.box.port (default
     * 192.168.1.1:6378), so any call can reconnect on its own.
     */
    private synchronized CfxTcpCommunication getTcpConnection() throws IOException {
        if (mCfxCommunication == null || !mCfxCommunication.isConnected()) {
            System.out.println("Incoming: Creating new socket.");
            mCfxCommunication = new CfxTcpCommunication(System.getProperty("cfx.box.host", "192.168.1.1"),
                    Integer.getInteger("cfx.box.port", 6378));
        }

        return mCfxCommunication;
    }

    @Override
    public int isRefrigeratorOn() throws IOException, CfxProtocolException {
        return getTcpConnection().getRefrigeratorOn();
    }

    @Override
    public int setRefrigeratorOn(int on) throws IOException, CfxProtocolException {
        return getTcpConnection().setRefrigeratorOn(on);
    }

    @Override
    public boolean isAcAvailable() throws IOException, CfxProtocolException {
        return getTcpConnection().isAcAvailable();
    }

    @Override
    public Constants.TemperatureUnit getTempUnit() throws IOException, CfxProtocolException {
        // Any value other than the Celsius code is read as Fahrenheit.
        return getTcpConnection().getTempUnit() == CfxTcpCommunication.CELSIUS ? Constants.TemperatureUnit.Celsius : Constants.TemperatureUnit.Fahrenheit;
    }

    @Override
    public void setTempUnit(Constants.TemperatureUnit tempUnit) throws IOException, CfxProtocolException {
        // Converts the enum back to the connection's byte code; any unit other than Celsius sends
        // the Fahrenheit code.
        getTcpConnection().changeTempUnit((byte) (tempUnit == Constants.TemperatureUnit.Celsius ? CfxTcpCommunication.CELSIUS : CfxTcpCommunication.FARENHEIT));
    }

    @Override
    public boolean isCompartmentOn(int compartmentNumber) throws IOException, CfxProtocolException {
        return getTcpConnection().getCompartmentOn(compartmentNumber);
    }

    @Override
    public float getDcVoltage() throws IOException, CfxProtocolException {
        return getTcpConnection().getDCSupplyVoltage();
    }

    @Override
    public int getSetTempOfCompartment(int compartmentNumber) throws IOException, CfxProtocolException {
        return getTcpConnection().getSetTempOfCompartment(compartmentNumber);
    }

    @Override
    public boolean isDoorAlarming(int doorNumber) throws IOException, CfxProtocolException {
        return getTcpConnection().isDoorAlarming(doorNumber);
    }

    @Override
    public int getTempOfCompartment(int compartmentNumber) throws IOException, CfxProtocolException {
        return getTcpConnection().getTempOfCompartment(compartmentNumber);
    }

    @Override
    public int getCompartmentCount() throws IOException {
        return getTcpConnection().getCompartmentCount();
    }

    @Override
    public boolean isConnected() throws IOException {
        try {
            // Never creates a connection. It needs an existing, connected one whose getCfxInfo
            // returns non-null, and a protocol error counts as not connected instead of being
            // thrown.
            return mCfxCommunication != null && mCfxCommunication.isConnected() && mCfxCommunication.getCfxInfo() != null;
        } catch (CfxProtocolException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setTempCompartment(int compartmentNumber, int targetTemperature) throws IOException, CfxProtocolException {
        getTcpConnection().setTempCompartment(compartmentNumber, targetTemperature);
    }

    @Override
    public boolean isClosed() throws IOException {
        // Having no connection at all counts as closed.
        return mCfxCommunication == null || mCfxCommunication.isClosed();
    }

    @Override
    public void connect() throws IOException {
        // Connecting only means obtaining the connection; the accessor opens a new one only when
        // needed.
        getTcpConnection();
    }

    @Override
    public void reOpenSocket() throws IOException {
        // Acts on the existing connection only, unlike the calls that go through getTcpConnection.
        mCfxCommunication.reOpenSocket();
    }

    @Override
    public void disconnect() throws IOException {
        // Returns before the connection is closed, because the close happens on a background
        // AsyncTask.
        new DisconnectTask().execute();
    }

    @Override
    public void setCompartmentOn(int compartmentNumber, boolean on) throws IOException, CfxProtocolException {
        getTcpConnection().setCompartmentOn(compartmentNumber, on);
    }

    @Override
    public List<CfxComInterface.CFXError> getErrorCodes() throws IOException, CfxProtocolException {
        return getTcpConnection().getErrorCodes();
    }

    @Override
    public boolean isDoorOpen(int doorNumber) throws IOException, CfxProtocolException {
        return getTcpConnection().isDoorOpen(doorNumber);
    }

    @Override
    public Constants.BatteryProtectionMode getBatteryProtectionMode() throws IOException, CfxProtocolException {
        // Maps the device's ABS codes 0, 1 and 2 to Low, Medium and High; any other code gives
        // null.
        switch (getTcpConnection().getAbsSetting()) {
            case 0: return Constants.BatteryProtectionMode.Low;
            case 1: return Constants.BatteryProtectionMode.Medium;
            case 2: return Constants.BatteryProtectionMode.High;
            default: return null;
        }
    }

    @Override
    public void setBatteryProtectionMode(Constants.BatteryProtectionMode batteryProtectionMode) throws IOException, CfxProtocolException {
        // The reverse of the mapping in getBatteryProtectionMode; a null or unmatched mode sends
        // nothing to the device.
        if (batteryProtectionMode == Constants.BatteryProtectionMode.Low) {
            getTcpConnection().setABS(0);
        } else if (batteryProtectionMode == Constants.BatteryProtectionMode.Medium) {
            getTcpConnection().setABS(1);
        } else if (batteryProtectionMode == Constants.BatteryProtectionMode.High) {
            getTcpConnection().setABS(2);
        }
    }

    @Override
    public String setNameAndPassword(String name, String password) throws IOException, CfxProtocolException {
        return getTcpConnection().change_Wifi_Credentials(name, password);
    }

    /**
     * Closes the connection off the calling thread; I/O errors while closing are only printed.
     */
    private class DisconnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                getTcpConnection().disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
