/*
 * Holds one WiFi module's type, on flag, protocol version, address, port and login credentials,
 * all set by the constructor and only read afterwards.
 */
package com.valvifen.alberio.cfx.data;

public class WiFiModule {
    /**
     * Port is kept as a String, not a number, so no parsing or range check happens here.
     */
    private String mType, mAddress, mPort, mUsername, mPassword;
    private int mIsOn, mProtocolVersion;

    public String getType() {
        return mType;
    }

    public int isOn() {
        return mIsOn;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPort() {return mPort;}

    public String getPassword() {
        return mPassword;
    }

    /**
     * Address, port, username and password are consecutive String parameters, so swapping any two
     * of them compiles without complaint.
     */
    public WiFiModule(String type, int isOn, int protocolVersion, String address, String port, String username, String password) {
        this.mType = type;
        this.mIsOn = isOn;
        this.mProtocolVersion = protocolVersion;
        this.mAddress = address;
        this.mPort = port;
        this.mUsername = username;
        this.mPassword = password;
    }
}
