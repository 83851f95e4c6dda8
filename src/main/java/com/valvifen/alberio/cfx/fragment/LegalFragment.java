/*
 * Shows the contents of the asset legal.txt, decoded as UTF-8, in a TextView that scrolls by
 * itself. If the asset cannot be read, the text is left empty.
 */
package com.valvifen.alberio.cfx.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;

import java.io.IOException;
import java.io.InputStream;

import roboguice.fragment.RoboFragment;

/**
 * Displays the legal text.
 */
public class LegalFragment extends RoboFragment{

    @Inject
    private ICfxCommunication mCfxCommunication;
    @Inject
    private CfxPoller mCfxPoller;
    @Inject
    private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cfx_legal, container, false);

        TextView legalView = (TextView) view.findViewById(R.id.legal_tv);
        // Lets the TextView scroll long text without being wrapped in a ScrollView.
        legalView.setMovementMethod(ScrollingMovementMethod.getInstance());
        legalView.setText(loadLegalText());

        return view;
    }

    private String loadLegalText() {
        InputStream input = null;
        try {
            input = getContext().getAssets().open("legal.txt");
            // The buffer is sized by available() and filled by a single read call.
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException.
        return "";
    }
}
