/*
 * Connects to a saved Wi-Fi network by SSID through an injected WifiManager. If Wi-Fi is off, it
 * registers a connectivity receiver and switches Wi-Fi on; once a Wi-Fi network reports connected,
 * the receiver makes the connection and unregisters itself. The mWifiStateListener field holds the
 * pending receiver between these steps.
 */
package com.valvifen.cfx.app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.inject.Inject;

import java.util.List;

public class WifiHandler {

    @Inject
    private WifiManager mWifiManager;
    private WifiStateListener mWifiStateListener;

    public String getWifiName() {
        return mWifiManager.getConnectionInfo().getSSID();
    }

    public boolean connectToWifi(Context context, String ssid) {

        if (mWifiManager.isWifiEnabled()) {
            // With Wi-Fi already on, the result says whether a saved network matched the SSID.
            return connectToSSID(ssid);
        } else {
            enableWifi(context, ssid);
        }
        // When Wi-Fi had to be switched on, true is returned at once, before any connection
        // attempt has run.
        return true;
    }

    private void enableWifi(Context context, String ssid) {
        // Any earlier pending receiver is removed first, so only one is registered and only the
        // latest SSID is used.
        if (mWifiStateListener != null) {
            context.unregisterReceiver(mWifiStateListener);
        }
        mWifiStateListener = new WifiStateListener(ssid);
        // The receiver is registered before Wi-Fi is switched on, so the broadcast announcing the
        // connection cannot arrive before it is listening.
        context.registerReceiver(mWifiStateListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mWifiManager.setWifiEnabled(true);
    }

    private boolean connectToSSID(String ssid) {

        Log.i("Incoming", "Incoming Calling the connection with ssid" + ssid);

        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
                // The comparison is an exact String.equals, so ssid must match
                // WifiConfiguration.SSID in the same form the platform stores it.
                if (config.SSID.equals(ssid)) {
                    // Only the first configuration with a matching SSID is enabled; the method
                    // then returns.
                    mWifiManager.enableNetwork(config.networkId, true);
                    Log.i("Incoming", "Connected to: " + ssid);
                    return true;
                }
            }
        }
        return false;
    }

    public void disconnect(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
                // Unlike connectToSSID, this disables every matching configuration, not just the
                // first.
                if (config.SSID.equals(ssid)) {
                    mWifiManager.disableNetwork(config.networkId);
                }
            }
        }
    }

    private class WifiStateListener extends BroadcastReceiver {

        final private String mSsid;

        WifiStateListener(String ssid) {
            mSsid = ssid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Other connectivity changes, such as a mobile network or a Wi-Fi network that is not
            // yet connected, are ignored, and the receiver stays registered.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                // The connection result is not checked; the receiver unregisters either way.
                connectToSSID(mSsid);
                context.unregisterReceiver(mWifiStateListener);
                // Clearing the field stops enableWifi from trying to unregister a receiver that
                // has already been removed.
                mWifiStateListener = null;
            }
        }
    }
}
