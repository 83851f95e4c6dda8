package com.valvifen.alberio.cfx.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvifen.alberio.cfx.data.Refrigerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps one private preferences file that holds the error set and the alarm switch. It also keeps
 * a process-wide, in-memory list of found devices.
 */
public class CfxSharedPreferencesHelper_univeral {

    /**
     * Shared preferences definitions
     */
    private static final String SHARED_PREFS_CFX = "shared_prefs_cfx";
    public static final String SHARED_PREFS_CFX_ERRORS_KEY = "errors_key";
    public static final String SHARED_PREFS_CFX_ENABLE_ALARMS_KEY = "enable_alarms_key";

    /**
     * This list is static, so every instance of this helper adds to and reads the same list. It is
     * never persisted and lasts only as long as the process.
     */
    private static final List<Refrigerator> devicesInTheSystem = new ArrayList<>();


    /**
     * Returns all the errors stored in the persistent storage of the application having the key SHARED_PREFS_CFX_ERRORS_KEY
     *
     * @param context - application context
     * @return a Set of String where each String is a key to a given error stored
     * on the persistent storage of the application
     */
    public Set<String> getErrors(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        // If the key is absent, a new empty set is returned rather than null.
        return sharedPreferences.getStringSet(SHARED_PREFS_CFX_ERRORS_KEY, new HashSet<String>());
    }

    /**
     * Stores the given set of errors under the SHARED_PREFS_CFX_ERRORS_KEY, replacing the previous one
     *
     * @param context - application context
     * @param errors  - a Set of String where each String is a key to a given error stored
     *                on the persistent storage of the application
     */

    public void setErrors(Context context, Set<String> errors) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        // A separate copy is stored, so later changes to the caller's set do not alter the value
        // being written.
        Set<String> newset = new HashSet<>();
        newset.addAll(errors);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putStringSet(SHARED_PREFS_CFX_ERRORS_KEY, newset);
        // apply() writes to disk asynchronously, while readers see the new value at once.
        ed.apply();
    }

    /**
     * Checks if the alarms are enabled or not
     *
     * @param context - application context
     * @return if the alarms are enabled. Default true
     */

    public boolean isAlarmsEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        // Alarms count as enabled until they are explicitly switched off.
        return sharedPreferences.getBoolean(SHARED_PREFS_CFX_ENABLE_ALARMS_KEY, true);
    }

    /**
     * Enables or disable alarms
     *
     * @param context - application context
     * @param enabled - choice for enabling/disabling the alarm
     */

    public void enableAlarms(Context context, boolean enabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putBoolean(SHARED_PREFS_CFX_ENABLE_ALARMS_KEY, enabled);
        ed.apply();
    }

    /**
     * There is no duplicate check, so adding the same fridge twice stores it twice.
     */
    public void add_devicesInTheSystem(Context context, Refrigerator foundFridge) {
        devicesInTheSystem.add(foundFridge);
    }

    public List<Refrigerator> getDevicesInTheSystem() {
        // Returns the live shared list, so edits by the caller change what every helper instance
        // sees.
        return devicesInTheSystem;
    }
}
