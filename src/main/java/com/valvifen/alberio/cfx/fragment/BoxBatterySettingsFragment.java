/*
 * Shows the battery protection radio group, checks the button that matches the poller's latest
 * Refrigerator reading, and sends each later user choice to the box through ICfxCommunication on a
 * background AsyncTask. The listener maps the checked button id to a
 * Constants.BatteryProtectionMode. The task makes the blocking call in doInBackground and hands a
 * sent flag to onPostExecute on the UI thread. A unit listener and a unit task are built the same
 * way for the temperature unit.
 */
package com.valvifen.alberio.cfx.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import roboguice.fragment.RoboFragment;

public class BoxBatterySettingsFragment extends RoboFragment {

    /**
     * Called only inside the tasks' doInBackground, which keeps blocking calls to the box off the
     * UI thread.
     */
    @Inject private ICfxCommunication mCfxCommunication;
    @Inject private CfxPoller mCfxPoller;
    @Inject private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.cfx_layout_battery_protection, container, false);

        RadioGroup group = (RadioGroup) fragmentView.findViewById(R.id.radio_group_battery_protection);

        // Read once at creation; a null reading leaves every button as the layout set it.
        Refrigerator refrigerator = mCfxPoller.getLatestRefrigeratorInfo();
        setBatteryProtectionMode(fragmentView, refrigerator);

        // Attaching the listener after the preselection means only the user's changes are sent.
        group.setOnCheckedChangeListener(mBatteryProtectionGroupListener);

        return fragmentView;
    }

    /**
     * Checks the button for High, Medium or Low; a null refrigerator or any other mode changes
     * nothing. For example, Low checks button_protection_low, and the RadioGroup then clears the
     * other two.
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

            if (button != null) {
                button.setChecked(true);
            }
        }
    }

    /**
     * An id outside the three buttons leaves the mode null, and that null is still passed to the
     * task. Each change starts its own task, and execute() runs them one after another on
     * AsyncTask's serial executor.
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
     * Same mapping for the unit buttons: celsius, fahrenheit, otherwise null, sent by a new
     * SetUnitTask.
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
     * Failures are printed and shown in a toast; the radio selection stays as the user left it.
     */
    private class SetBatteryProtectionModeTask extends AsyncTask<Void,Void,Boolean> {

        private final Constants.BatteryProtectionMode mMode;

        SetBatteryProtectionModeTask(Constants.BatteryProtectionMode mode) {

            this.mMode = mode;
        }

        /**
         * Returns true when setBatteryProtectionMode returns normally; IOException and
         * CfxProtocolException give false, and other exceptions are not caught here.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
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
            // isAdded() keeps getContext() from being used after the fragment has been detached.
            if (!sent && isAdded()) {
                Toast.makeText(getContext(), R.string.box_setting_not_changed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the unit off the UI thread and reports nothing back; exceptions are only printed.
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
