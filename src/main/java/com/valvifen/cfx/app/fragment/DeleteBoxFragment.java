/*
 * Shows a yes/no dialog. Yes removes the stored settings of the box whose key is the Wi-Fi name
 * the phone reports at that moment.
 */
package com.valvifen.cfx.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.cfx.app.R;
import com.valvifen.cfx.app.wifi.WifiHandler;

import roboguice.RoboGuice;

/**
 * Asks before the stored settings of the current box, keyed by the Wi-Fi name the phone sees, are
 * removed.
 */
public class DeleteBoxFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_box_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The SSID is looked up when the button is pressed, not when the dialog is
                        // built, through the activity's RoboGuice injector.
                        String ssid = RoboGuice.getInjector(getActivity()).getInstance(WifiHandler.class).getWifiName();
                        CfxSettingsPersister.removeBoxSettings(getActivity(), ssid);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
