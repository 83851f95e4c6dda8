/*
 * Builds the box settings list and keeps it in step with the box and with settings stored per
 * Wi-Fi network. The first three rows get their options from resource arrays. Battery protection
 * mode and temperature unit are read from the box by GetBoxInfo, and the alarm type is read from
 * the settings stored for the current SSID. Rows past the third open other fragments. Rows 0 to 2
 * open a single-choice dialog whose choice is shown at once and then sent by an AsyncTask;
 * undoChoice restores the old value if sending fails. The alarm row's labels and stored type
 * depend on the unit row, so applyAlarmRow runs whenever either of them changes.
 */
package com.valvifen.alberio.cfx.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.adapters.SettingsAdapter;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.data.SettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import roboguice.fragment.RoboFragment;

/**
 * Displays the main box settings.
 */
public class BoxSettingsFragment extends RoboFragment {

    /**
     * Holds the SettingsAdapter. The click handler, getSelectedSettingOptions and undoChoice all
     * read rows back through this view's adapter.
     */
    private ListView mListView;

    /**
     * Position of the row tapped last. getSelectedSettingOptions and the dialog callback read this
     * field instead of taking a parameter, so it must be set before the dialog is built.
     */
    private int mSelectedSettingsItem;
    /**
     * Connection shared by GetBoxInfo and the two setter tasks; each of them connects first if it
     * is not connected yet.
     */
    @Inject
    private ICfxCommunication mCfxCommunication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cfx_layout_box_settings, container, false);

        Context context = getActivity();

        String[] items = context.getResources().getStringArray(R.array.settings_array);
        ArrayList<SettingsItem> list = new ArrayList<>(items.length);
        for (int i = 0; i < items.length; ++i) {
            String name = items[i];
            List<String> values = new ArrayList<>();
            int value = 0;
            // Rows 0, 1 and 2 take their options from arrays named settings_0, settings_1 and
            // settings_2, looked up by name, and start at index 0.
            if (i < 3) {
                String identifier = "settings_" + i;
                int resource = getResources().getIdentifier(identifier, "array", context.getPackageName());
                values = Arrays.asList(context.getResources().getStringArray(resource));
                value = 0;
            } else if (i == 3) {
                values.add(getWifiName());
            } else
                values.add("");

            list.add(new SettingsItem(name, value, values));
        }

        try {
            // Blocks the UI thread for up to 2000 ms while waiting for the box. On a timeout or
            // any failure the exception is only logged, and rows 0 and 1 keep index 0.
            if (list.size() > 1) {
                GetBoxInfo getBoxInfo = new GetBoxInfo();
                int[] info = getBoxInfo.execute().get(2000, TimeUnit.MILLISECONDS);

                // info is null when the box query failed. Its two entries are enum ordinals and
                // are used directly as option indices, so the order of each option array must
                // match the order of its enum.
                if (info != null && info.length > 1) {
                    list.get(0).setSelectedValueIndex(info[0]);
                    list.get(1).setSelectedValueIndex(info[1]);
                }
            }
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converts the stored alarm type ordinal into a row index by undoing the shift in
        // applyAlarmRow. Ordinal 3 gives 1 and ordinal 4 gives 2, while ordinals 0 to 2 stay the
        // same.
        if (list.size() > 2) {
            int index = 0;
            String ssid = getWifiName();
            CfxBoxSettingsItem setting = CfxSettingsPersister.getBoxSettings(getContext(), ssid);
            if (setting != null) {
                int type = setting.getAlarmType().ordinal();
                index = type > 2 ? type - 2 : type;
            }

            list.get(2).setSelectedValueIndex(index);

            // The alarm labels depend on the unit row, so this block must run after rows 0 and 1
            // are filled from the box. Unit index 0 uses settings_2 and any other index uses
            // settings_2b.
            int tempUnitIndex = list.get(1).getSelectedValueIndex();
            String identifier = "settings_2" + ((tempUnitIndex == 0) ? "" : "b");
            int resource = getResources().getIdentifier(identifier, "array", getContext().getPackageName());
            List<String> alarmValues = Arrays.asList(getContext().getResources().getStringArray(resource));
            list.get(2).setValues(alarmValues);
        }

        mListView = (ListView) rootView.findViewById(R.id.settings_listview);
        mListView.setAdapter(new SettingsAdapter(context, list));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                mSelectedSettingsItem = position;
                if (mSelectedSettingsItem >= 0 && mSelectedSettingsItem < mListView.getCount()) {
                    // Row 3 opens the connection settings and row 4 opens the legal text. Each
                    // replaces this fragment in its own container and is added to the back stack,
                    // so Back returns here.
                    if (mSelectedSettingsItem > 2) {
                        if (mSelectedSettingsItem == 3) {
                            getFragmentManager().beginTransaction()
                                    .replace(getId(), new BoxConnectionSettingsFragment(), null)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        } else if (mSelectedSettingsItem == 4) {
                            getFragmentManager().beginTransaction()
                                    .replace(getId(), new LegalFragment(), null)
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();

                        }
                    } else {
                        // Rows 0 to 2 open a single-choice dialog that starts on the row's current
                        // index.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final ArrayAdapter<SpannableString> adapter = new ArrayAdapter<>
                                (getActivity(), android.R.layout.select_dialog_singlechoice);
                        SettingsItem item = ((SettingsAdapter) mListView.getAdapter()).getItem(mSelectedSettingsItem);
                        // The result of this first call is discarded; the second call supplies the
                        // adapter.
                        getSelectedSettingOptions();
                        adapter.addAll(getSelectedSettingOptions());

                        View dialogTitle = LayoutInflater.from(getContext()).inflate(R.layout.cfx_fragment_box_settings_dialog_title, null);
                        TextView textView = (TextView) dialogTitle.findViewById(R.id.title_tv);
                        textView.setText(item.getName());
                        TextView detailView = (TextView) dialogTitle.findViewById(R.id.title_detail_tv);

                        // Only the alarm row shows a detail line under the title.
                        if (mSelectedSettingsItem == 2) {
                            detailView.setText(R.string.temp_alarm_detail);
                        } else {
                            detailView.setVisibility(View.GONE);
                        }

                        builder.setCustomTitle(dialogTitle);
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setSingleChoiceItems(adapter, item.getSelectedValueIndex(),

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Captures the previous index before writing the new one,
                                        // because the setter tasks need it to undo the choice. The
                                        // row shows the new value before the box confirms it.
                                        SettingsAdapter adapter = (SettingsAdapter) mListView.getAdapter();
                                        int previous = adapter.getItem(mSelectedSettingsItem).getSelectedValueIndex();
                                        adapter.getItem(mSelectedSettingsItem).setSelectedValueIndex(which);

                                        // Row 0 sends the battery mode to the box. Row 1 sends the
                                        // unit and then also runs the alarm step. Row 2 is only
                                        // stored in the phone's settings and is never sent to the
                                        // box.
                                        switch (mSelectedSettingsItem) {
                                            case 0:
                                                SetBatteryProtectionModeTask task = new SetBatteryProtectionModeTask(getBatteryProtectionMode(which), previous);
                                                task.execute();
                                                break;
                                            case 1:
                                                SetUnitTask unitTask = new SetUnitTask(getTemperatureUnit(which), previous);
                                                unitTask.execute();
                                                //break statement intentionally omitted here because we want 1 to be handled by 2 also
                                            case 2:
                                                applyAlarmRow(adapter);
                                              break;
                                        }
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog dialog = builder.show();
                        // Touching outside the dialog does not close it; it closes through Cancel
                        // or by picking a value.
                        dialog.setCanceledOnTouchOutside(false);
                    }
                }
            }
        });

        mListView.setLongClickable(false);
        rootView.setLongClickable(false);
        return rootView;
    }

    /**
     * Fetches the options string array from the resources and populate a
     * SpannableString list with the extended info. In the SpannableString
     * extended info, the first row is the item option and the remaining rows
     * will be the info row.
     *
     * @return A list of strings with extended info
     */
    @SuppressWarnings("ResourceType")
    private List<SpannableString> getSelectedSettingOptions() {
        int selectedItem = mSelectedSettingsItem;
        if (selectedItem >= 0 && selectedItem < mListView.getCount()) {
            SettingsItem item = ((SettingsAdapter) mListView.getAdapter()).getItem(selectedItem);
            // Explanation lines come from an optional array named settings_<row>_0. getIdentifier
            // returns 0 when no such array exists, and then every option is shown as plain text.
            String identifier = "settings_" + mSelectedSettingsItem + "_0";
            int resource = getResources().getIdentifier(identifier, "array", getContext().getPackageName());
            String[] infoRows = (resource == 0) ? null : getContext().getResources().getStringArray(resource);
            List<SpannableString> list = new ArrayList<>();

            for (int i = 0; i < item.getValues().size(); ++i) {
                String optionString = item.getValues().get(i);
                SpannableString string = new SpannableString(optionString);

                // An explanation is added only when the array has a non-empty entry at this
                // option's index.
                if (infoRows != null && infoRows.length > i && !(infoRows[i].isEmpty())) {
                    String concat = "\n" + optionString + "\n" + infoRows[i];
                    string = new SpannableString(concat);
                    //The info part of the string will start after the first line.
                    int index = optionString.length() + 2;
                    // Example: for the option "Low" the index is 3 + 2 = 5, and "\nLow\n" covers
                    // positions 0 to 4. The half-size span therefore covers only the explanation
                    // text.
                    string.setSpan(new RelativeSizeSpan(0.5f), index, concat.length(), 0);
                }

                list.add(string);
            }
            return list;
        }
        // Returns an empty list when the stored position is not a valid row.
        return new ArrayList<>();
    }

    /**
     * value is an option index used as an enum ordinal. An index outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    private Constants.BatteryProtectionMode getBatteryProtectionMode(int value) {
        return Constants.BatteryProtectionMode.values()[value];
    }

    private Constants.TemperatureUnit getTemperatureUnit(int value) {
        return Constants.TemperatureUnit.values()[value];
    }

    /**
     * The SSID is both row 3's value and the key for the stored box settings. It is "" when there
     * is no WifiManager or no connection info.
     */
    private String getWifiName() {
        WifiManager manager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (manager == null) ? null : manager.getConnectionInfo();
        return (info == null) ? "" : info.getSSID();
    }


    /**
     * Gives the alarm row the labels of the chosen unit and stores the chosen alarm type for this
     * box, with no compartment alarms yet.
     */
    private void applyAlarmRow(SettingsAdapter adapter) {
        // Builds the stored alarm ordinal from the two rows. Index 0 stays 0, and other indices
        // are shifted by 2 for each unit step; for example unit 1 with alarm index 2 gives ordinal
        // 4.
        int tempUnitIndex = adapter.getItem(1).getSelectedValueIndex();
        int alarmIndex = adapter.getItem(2).getSelectedValueIndex();

        if (alarmIndex != 0) {
            alarmIndex += tempUnitIndex * 2;
        }

        // Swaps in the alarm labels for the chosen unit, using the same settings_2 and settings_2b
        // rule as onCreateView.
        String identifier = "settings_2" + ((tempUnitIndex == 0) ? "" : "b");
        int resource = getResources().getIdentifier(identifier, "array", getContext().getPackageName());
        List<String> alarmValues = Arrays.asList(getContext().getResources().getStringArray(resource));
        adapter.getItem(2).setValues(alarmValues);

        String ssid = getWifiName();
        CfxBoxSettingsItem setting = CfxSettingsPersister.getBoxSettings(getContext(), ssid);
        // When nothing is stored for this SSID yet, a new settings item keyed by the SSID is
        // created.
        if (setting == null) {
            setting = new CfxBoxSettingsItem(ssid);
        }

        setting.setCompartmentAlarms(new CfxBoxSettingsItem.CompartmentAlarmInfo[0]);
        setting.setAlarmType(CfxBoxSettingsItem.AlarmType.values()[alarmIndex]);
        CfxSettingsPersister.setBoxSettings(getContext(), setting);
    }

    /**
     * Puts a row whose new value the box did not take back to its previous value, and tells the
     * user. The alarm row's labels and stored type follow the unit row back.
     */
    private void undoChoice(int row, int previous) {
        // The task may finish after the fragment is detached, when there is no context to use, so
        // nothing is restored then.
        if (!isAdded()) {
            return;
        }
        SettingsAdapter adapter = (SettingsAdapter) mListView.getAdapter();
        adapter.getItem(row).setSelectedValueIndex(previous);
        // Undoing a unit change also recomputes the alarm labels and the stored alarm type,
        // because the dialog had already applied them for the new unit.
        if (row == 1) {
            applyAlarmRow(adapter);
        }
        adapter.notifyDataSetChanged();
        Toast.makeText(getContext(), R.string.box_setting_not_changed, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the chosen temperature unit on a background thread. A false result caused by an IO or
     * protocol error makes onPostExecute put row 1 back to mPrevious.
     */
    private class SetUnitTask extends AsyncTask<Void, Void, Boolean> {
        private final Constants.TemperatureUnit mUnit;
        private final int mPrevious;

        SetUnitTask(Constants.TemperatureUnit unit, int previous) {
            mUnit = unit;
            mPrevious = previous;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!mCfxCommunication.isConnected()) {
                    mCfxCommunication.connect();
                }

                mCfxCommunication.setTempUnit(mUnit);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CfxProtocolException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (!sent) {
                undoChoice(1, mPrevious);
            }
        }
    }

    /**
     * Sends the chosen battery protection mode on a background thread. On an IO or protocol error
     * it returns false, and onPostExecute puts row 0 back to mPrevious.
     */
    private class SetBatteryProtectionModeTask extends AsyncTask<Void, Void, Boolean> {
        private final Constants.BatteryProtectionMode mMode;
        private final int mPrevious;

        SetBatteryProtectionModeTask(Constants.BatteryProtectionMode mode, int previous) {
            mMode = mode;
            mPrevious = previous;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (!mCfxCommunication.isConnected()) {
                    mCfxCommunication.connect();
                }

                mCfxCommunication.setBatteryProtectionMode(mMode);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CfxProtocolException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (!sent) {
                undoChoice(0, mPrevious);
            }
        }
    }

    /**
     * Sends a request to the box asking for box information. The result will
     * hold the batteryProtectionMode value the temperatureUnit value.
     */
    private class GetBoxInfo extends AsyncTask<Void, Void, int[]> {

        @Override
        protected int[] doInBackground(Void... voids) {
            // Index 0 holds the battery mode ordinal and index 1 holds the unit ordinal, in the
            // order that onCreateView reads them.
            int[] result = new int[2];
            try {
                if (!mCfxCommunication.isConnected()) {
                    mCfxCommunication.connect();
                }
                Constants.BatteryProtectionMode mode = mCfxCommunication.getBatteryProtectionMode();
                Constants.TemperatureUnit unit = mCfxCommunication.getTempUnit();
                result[0] = mode.ordinal();
                result[1] = unit.ordinal();

                return result;

            } catch (Exception e) {
                // Any failure disconnects and returns null, so the next task starts with a new
                // connection.
                e.printStackTrace();
                try {
                    mCfxCommunication.disconnect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return null;
        }
    }
}
