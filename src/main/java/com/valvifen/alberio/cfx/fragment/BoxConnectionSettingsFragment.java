/*
 * Tapping the submit button checks that both text fields are filled, takes the phone's current
 * SSID as the old name, and starts SetNameTask. That task sends the new name and password to the
 * box from doInBackground. Its String result starts as the "Error Connect" sentinel, so a thrown
 * exception and an unexpected reply both end in show_Error, while the exact success reply leads to
 * connectToNewNetwork. hide_Error runs when the view is created and again before each attempt, so
 * an earlier error is cleared once a new request starts.
 */
package com.valvifen.alberio.cfx.fragment;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;
import com.valvifen.alberio.cfx.views.ErrorView;

import java.io.IOException;
import java.util.List;

import roboguice.fragment.RoboFragment;

/**
 * Lets the user rename the box's wifi and set its password. On the box's success reply it moves
 * the stored box settings to the new name, then joins the new network.
 */
public class BoxConnectionSettingsFragment extends RoboFragment {

    @Inject private ICfxCommunication mCfxCommunication;
    @Inject private CfxPoller mCfxPoller;
    @Inject private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;
    private String cfx_wifi_name;
    private String cfx_wifi_password;
    /**
     * Bound in onCreateView; show_Error and hide_Error dereference it, so they must only run after
     * the view has been inflated.
     */
    private ErrorView error_view;
    private static int PICK_WIFI =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.cfx_layout_wifi_dialog, container, false);

        EditText password = (EditText) fragmentView.findViewById(R.id.cfx_password_edit_text);
        error_view = (ErrorView) fragmentView.findViewById(R.id.error_View);
        // INVISIBLE, not GONE, keeps the error view's layout space, so the form does not shift
        // when an error appears.
        hide_Error();
        View btnWifi_change = fragmentView.findViewById(R.id.submit_wifi_change);
        btnWifi_change.setOnClickListener(new WifiConnectButtonListener());

        return fragmentView;
    }

    public void show_Error(){
        error_view.setError_message("Error connecting on Wifi");
        error_view.setVisibility(View.VISIBLE);
    }

    public void hide_Error(){
        error_view.setVisibility(View.INVISIBLE);
    }

    /**
     * getView() returns null once the fragment's view is destroyed, so a late click does nothing.
     */
    class WifiConnectButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View fragmentView = getView();

            if (fragmentView == null) {
                return;
            }

            String cfx_wifi_name = ((TextView) fragmentView.findViewById(R.id.cfx_name_edit_text)).getText().toString();
            cfx_wifi_password = ((TextView) fragmentView.findViewById(R.id.cfx_password_edit_text)).getText().toString();
            // Check for valid wifi details
            if (cfx_wifi_name.isEmpty() || cfx_wifi_password.isEmpty()) {
                Toast.makeText(getContext(), "Write again the wifi name and password", Toast.LENGTH_LONG).show();
            } else {
                // Set SSID and Password

                Log.i("Incoming", "Calling the task");
                hide_Error();
                // When there is no WifiManager or no connection info, an empty old name is passed
                // rather than null.
                WifiManager wifiManager=(WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
                String old_name = wifiInfo == null ? "" : wifiInfo.getSSID();
                SetNameTask setNameTask = new SetNameTask(old_name, cfx_wifi_name, cfx_wifi_password);
                setNameTask.execute();
            }
        }
    }

    /**
     * Adds a network with the given SSID and pre-shared key, then switches to the first configured
     * entry whose SSID equals the quoted name; for example, Box1 is compared as "Box1" with the
     * quotes. If none matches, the current connection is left alone.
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
            if(i.SSID != null && i.SSID.equals("\"" + wifi_ssid + "\"")) {
                Log.i("Call", "New wifi found" + i.SSID );
                // disconnect, enableNetwork with disableOthers true, and reconnect make the phone
                // leave its network and join only the chosen one.
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();
                Toast.makeText(getContext(), "Connecting to new wifi", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    /**
     * mOldName is the key under which saved box settings are looked up; mName becomes the
     * settings' new wifi name.
     */
    private class SetNameTask
            extends AsyncTask<Void, String, String> {

        private final String mName;
        private final String mPassword;
        private final String mOldName;

        SetNameTask(String oldName, String name, String password) {
            this.mOldName = oldName;
            this.mName = name;
            this.mPassword = password;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Returned unchanged when IOException or CfxProtocolException is thrown anywhere in
            // the try block.
            String result = "Error Connect";

            try {
                // Do request and get response
                String response =
                        mCfxCommunication.setNameAndPassword(this.mName, mPassword);

                // Store the saved box settings under the new wifi name
                CfxBoxSettingsItem item = CfxSettingsPersister.getBoxSettings(getContext(), mOldName);
                // Settings are moved only on the box's success reply and when an entry exists
                // under the old name. The old entry is removed before the renamed item is stored.
                if(item != null && "Success in Updating Wifi".equals(response)) {
                    item.setWifiName(mName);
                    CfxSettingsPersister.removeBoxSettings(getContext(), mOldName);
                    CfxSettingsPersister.setBoxSettings(getContext(), item);
                }
                // The box's reply replaces the sentinel only after the request and any settings
                // move have both finished.
                result = response;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (CfxProtocolException e) {
                e.printStackTrace();
            }

            Log.i("Incoming","The result now is"+result);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The sentinel is tested first; then the exact success reply joins the new network,
            // and every other reply shows the same error as a thrown exception.
            if(result.equals("Error Connect")){
                show_Error();
            } else
            if (result.equals("Success in Updating Wifi")) {
                // Connect to newly created wifi
                connectToNewNetwork(mName, mPassword);
            } else {
                show_Error();
            }
        }

    }
}
