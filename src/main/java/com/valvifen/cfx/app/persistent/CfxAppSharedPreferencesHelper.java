/*
 * Each preferences method opens the same private file by name through the Context it is given. It
 * reads or writes either a Wi-Fi or a Bluetooth set of device MAC strings, or a language code.
 * Both add methods copy the stored set before changing it and write with apply. The device list
 * methods work on one static list shared by every instance of this helper.
 */
package com.valvifen.cfx.app.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvifen.alberio.cfx.data.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps paired device identifiers and the chosen language in one private preferences file. The
 * device list is held only in memory.
 */
public class CfxAppSharedPreferencesHelper {

    private final static String SHARED_PREFS_CFX = "shared_prefs_cfx_app";
    private final static String SHARED_PREFS_CFX_CONNECTED_WIFI_DEVICES_KEY = "connected_wifi_devices_key";
    private final static String SHARED_PREFS_CFX_CONNECTED_BLUETOOTH_DEVICES_KEY = "connected_bluetooth_devices_key";
    private final static String SHARED_PREFS_CFX_LANGUAGE_KEY = "language_key";
    /**
     * The list is static, so it is shared by all instances and lasts as long as the process. No
     * method here writes it to preferences.
     */
    private static final List<Device> devicesInTheSystem = new ArrayList<>();


    //Get connected boxes
    public Set<String> getPairedWifiDevices(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        // When the key is absent, a new empty set is returned; otherwise the stored set itself
        // comes back. Under the SharedPreferences contract, callers must not modify that set.
        return sharedPreferences.getStringSet(SHARED_PREFS_CFX_CONNECTED_WIFI_DEVICES_KEY, new HashSet<String>());
    }

    public Set<String> getPairedBluetoothDevices(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        return sharedPreferences.getStringSet(SHARED_PREFS_CFX_CONNECTED_BLUETOOTH_DEVICES_KEY, new HashSet<String>());
    }

    //Add device
    public void addPairedWifiDevice(Context context, String deviceMac, String deviceId) {
        // If the context or the preferences are null, the call does nothing and reports nothing.
        if(context!=null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
            if(sharedPreferences!=null) {
                Set<String> devices = sharedPreferences.getStringSet(SHARED_PREFS_CFX_CONNECTED_WIFI_DEVICES_KEY, new HashSet<String>());
                // The copy matters: Android requires that the set returned by getStringSet is not
                // modified, and putting back the same instance might not be saved as a change.
                devices = new HashSet<>(devices);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Because this is a set, adding a MAC that is already present leaves it unchanged.
                // For example, {a} plus a stays {a}.
                devices.add(deviceMac);
                editor.putStringSet(SHARED_PREFS_CFX_CONNECTED_WIFI_DEVICES_KEY, devices);
                editor.apply();
            }
        }
    }

    public void addPairedBluehtoothDevice(Context context, String deviceMac, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        Set<String> devices = new HashSet<>();
        // Same copy-then-write as the Wi-Fi method, but with no null checks, so a null context
        // throws here.
        devices.addAll(sharedPreferences.getStringSet(SHARED_PREFS_CFX_CONNECTED_BLUETOOTH_DEVICES_KEY, new HashSet<String>()));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        devices.add(deviceMac);
        editor.putStringSet(SHARED_PREFS_CFX_CONNECTED_BLUETOOTH_DEVICES_KEY, devices);
        editor.apply();
    }

    //Set selected language
    public void setLanguage(Context context, String languageCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_PREFS_CFX_LANGUAGE_KEY, languageCode);
        // apply writes to disk in the background, but getLanguage sees the new value at once.
        editor.apply();
    }

    //Get selected language
    public String getLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        // null means no language has been chosen yet.
        return sharedPreferences.getString(SHARED_PREFS_CFX_LANGUAGE_KEY, null);
    }

    public void adddevicesInTheSystem(Context context, Device device) {
        // There is no duplicate check, so adding the same device twice lists it twice.
        devicesInTheSystem.add(device);
    }

    public List<Device> getDevicesInTheSystem(Context context) {
        // Returns the live shared list, so later adds or clears are seen by anyone holding it.
        return devicesInTheSystem;
    }

    public List<Device> emptyPairedDevices(Context context) {
        // Clears the list and returns the same list object, now empty.
        devicesInTheSystem.clear();
        return devicesInTheSystem;
    }
}
