/*
 * Shows a battery protection radio group, checks the button that matches the poller's latest
 * Refrigerator reading, and sends each later user choice to the box on a background AsyncTask. The
 * temperature unit and the box's wifi name are handled the same way: a helper maps a Refrigerator
 * value to a button, a listener maps a checked button id back to a Constants value, and a task
 * makes the blocking call in doInBackground through the injected ICfxCommunication. The wifi path
 * sends the name and password. Only on the box's exact success reply does it add that network to
 * the phone's WifiManager and switch to it. Views and toasts are touched only from the UI thread,
 * in listeners and in onPostExecute.
 */
package com.valvifen.alberio.cfx.fragment;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;

import java.io.IOException;
import java.util.List;

import roboguice.fragment.RoboFragment;

public class BoxAlarmSettingsFragment extends RoboFragment {

    /**
     * Used only inside the tasks' doInBackground, so the blocking calls to the box never run on
     * the UI thread.
     */
    @Inject private ICfxCommunication mCfxCommunication;
        /**
         * Its cached reading is read once in onCreateView; the helpers null-check it, so a missing
         * reading leaves no button checked.
         */
        @Inject private CfxPoller mCfxPoller;
        @Inject private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;
        private static int PICK_WIFI =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView =
            inflater.inflate(R.layout.notification_temp_deviates, container, false);

        RadioGroup group = (RadioGroup) fragmentView.findViewById(R.id.alarm_deviates_settings);

        // Taken once here, so later polls do not move the checked button while the screen is open.
        Refrigerator refrigerator = mCfxPoller.getLatestRefrigeratorInfo();
        setBatteryProtectionMode(fragmentView, refrigerator);

        // The listener is attached after the preselection, so only the user's changes are sent.
        group.setOnCheckedChangeListener(mBatteryProtectionGroupListener);

        return fragmentView;
    }

    /**
     * Maps the mode to one of three buttons and checks it; a null refrigerator, or a mode other
     * than High, Medium or Low, checks nothing. For example, Medium finds
     * button_protection_medium, and checking it inside the RadioGroup clears any checked sibling.
     */
    private void setBatteryProtectionMode(View fragmentView, Refrigerator refrigerator) {

        if (refrigerator != null) {
            Constants.BatteryProtectionMode refrigeratorProtectionMode =
                    refrigerator.getBatteryProtectionMode();

            RadioButton button = null;

            if (refrigeratorProtectionMode == Constants.BatteryProtectionMode.High) {
                button = (RadioButton) fragmentView.findViewById(R.id.button_protection_high);
            }
            else if (refrigeratorProtectionMode == Constants.BatteryProtectionMode.Medium) {
                button = (RadioButton) fragmentView.findViewById(R.id.button_protection_medium);
            }
            else if (refrigeratorProtectionMode == Constants.BatteryProtectionMode.Low) {
                button = (RadioButton) fragmentView.findViewById(R.id.button_protection_low);
            }
            // button stays null when no branch matched, such as for a null mode.
            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Same mapping for the temperature unit: Celsius and Fahrenheit select their buttons, and any
     * other value or a null refrigerator checks none.
     */
    private void setTemperatureUnit(View fragmentView, Refrigerator refrigerator) {

        if (refrigerator != null) {
            Constants.TemperatureUnit refrigeratorTempUnit = refrigerator.getTemperatureUnit();

            RadioButton button = null;

            if (refrigeratorTempUnit == Constants.TemperatureUnit.Celsius) {
                button = (RadioButton) fragmentView.findViewById(R.id.button_unit_celsius);
            }
            else if (refrigeratorTempUnit == Constants.TemperatureUnit.Fahrenheit) {
                button = (RadioButton) fragmentView.findViewById(R.id.button_unit_fahrenheit);
            }

            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    /**
     * Turns the checked id back into a mode and starts a new task for it; an id outside the three
     * buttons leaves the mode null, and that null is still sent. execute() uses AsyncTask's serial
     * executor, so quick successive changes reach the box one at a time, in the order they were
     * made.
     */
    RadioGroup.OnCheckedChangeListener mBatteryProtectionGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            Constants.BatteryProtectionMode cfxMode = null;

            if (checkedId == R.id.button_protection_high) {
                cfxMode = Constants.BatteryProtectionMode.High;
            }
            else if (checkedId == R.id.button_protection_medium) {
                cfxMode = Constants.BatteryProtectionMode.Medium;
            }
            else if (checkedId == R.id.button_protection_low) {
                cfxMode = Constants.BatteryProtectionMode.Low;
            }

            SetBatteryProtectionModeTask task = new SetBatteryProtectionModeTask(cfxMode);
            task.execute();
        }
    };

    /**
     * Mirrors the battery listener for the unit buttons: button_unit_celsius gives Celsius,
     * button_unit_fahrenheit gives Fahrenheit, and any other id sends null.
     */
    RadioGroup.OnCheckedChangeListener mUnitGroupListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            Constants.TemperatureUnit cfxUnit = null;

            if (checkedId == R.id.button_unit_celsius) {
                cfxUnit = Constants.TemperatureUnit.Celsius;
            }
            else if (checkedId == R.id.button_unit_fahrenheit) {
                cfxUnit = Constants.TemperatureUnit.Fahrenheit;
            }

            SetUnitTask task = new SetUnitTask(cfxUnit);
            task.execute();
        }
    };

    /**
     * Reads the name and password fields and passes them to a new SetNameTask; getView() returns
     * null once the fragment's view is destroyed, so a late click does nothing.
     */
    class WifiConnectButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View fragmentView = getView();

            if (fragmentView == null) {
                return;
            }

            String cfx_wifi_name = ((TextView) fragmentView.findViewById(R.id.cfx_name_edit_text)).getText().toString();
            String cfx_wifi_password = ((TextView) fragmentView.findViewById(R.id.cfx_password_edit_text)).getText().toString();
            // Check for valid wifi details
            if (cfx_wifi_name == null || cfx_wifi_password == null) {
                Toast.makeText(getContext(), "Write again the wifi name and password", Toast.LENGTH_LONG).show();
            } else {
                // Set SSID and Password
                SetNameTask setNameTask = new SetNameTask(
                        cfx_wifi_name, cfx_wifi_password);
                setNameTask.execute();
            }
        }

    }

    /**
     * Adds a network with the given SSID and pre-shared key, then searches the configured networks
     * for that quoted SSID and switches to the first match. For example, the name Box1 is stored
     * and compared as "Box1" with the quotes included. If nothing matches, the phone's current
     * connection is left as it was.
     */
    private void connectToNewNetwork(String wifi_ssid, String wifi_password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects SSID and key wrapped in quotes
        wifiConfig.SSID = "\"" + wifi_ssid + "\"";
        wifiConfig.preSharedKey = "\""+ wifi_password +"\"";
        WifiManager wifiManager = (WifiManager)this.getContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.addNetwork(wifiConfig);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for( WifiConfiguration i : list ) {
            // i.SSID is checked for null before equals is called on it; the loop stops at the
            // first hit.
            if(i.SSID != null && i.SSID.equals("\"" + wifi_ssid + "\"")) {
                Log.i("Call", "New wifi found" + i.SSID );
                // disconnect, then enableNetwork with disableOthers true, then reconnect makes the
                // phone leave its current network and join only the chosen one.
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                Toast.makeText(getContext(), "Connecting to new wifi", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * The result is the box's reply string, or null when either caught exception is thrown.
     */
    private class SetNameTask
            extends AsyncTask<Void, String, String> {

        private final String mName;
        private final String mPassword;

        SetNameTask(String name, String password) {
            this.mName = name;
            this.mPassword = password;
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = null;

            try {
                // Do request and get response
                result =
                        mCfxCommunication.setNameAndPassword(this.mName, mPassword);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CfxProtocolException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only this exact reply counts as success; calling equals on the constant also handles
            // a null result without throwing. For example, a null reply or any other text takes
            // the failure branch.
            if ("Success in Updating Wifi".equals(result)) {
                Toast.makeText(getContext(), "Success in updating wifi", Toast.LENGTH_LONG).show();

                // Connect to newly created wifi
                connectToNewNetwork(mName, mPassword);
            } else {
                Toast.makeText(getContext(), "Problem in updating wifi", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * A failure is printed and shown in a toast; the selection stays. mMode may be null when no
     * known button was checked.
     */
    private class SetBatteryProtectionModeTask extends AsyncTask<Void,Void,Boolean> {

        private final Constants.BatteryProtectionMode mMode;

        SetBatteryProtectionModeTask(Constants.BatteryProtectionMode mode) {

            this.mMode = mode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // A normal return is counted as sent; only IOException and CfxProtocolException
                // are turned into false, and any other exception is not caught here.
                mCfxCommunication.setBatteryProtectionMode(mMode);
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CfxProtocolException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // isAdded() keeps getContext() from being used after the fragment is detached, when it
            // returns null.
            if (!sent && isAdded()) {
                Toast.makeText(getContext(), R.string.box_setting_not_changed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the unit off the UI thread and reports nothing back: there is no onPostExecute, and
     * exceptions are only printed.
     */
    private class SetUnitTask extends AsyncTask<Void,Void,Void> {

        private final Constants.TemperatureUnit mUnit;

        SetUnitTask(Constants.TemperatureUnit unit) {

            this.mUnit = unit;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mCfxCommunication.setTempUnit(mUnit);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CfxProtocolException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
