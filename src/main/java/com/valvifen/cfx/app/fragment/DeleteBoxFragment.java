package com.valvifen.cfx.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.cfx.app.R;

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
                        Context context = getActivity();
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
                        CfxSettingsPersister.removeBoxSettings(context, wifiInfo == null ? "" : wifiInfo.getSSID());
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
