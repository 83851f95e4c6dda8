/*
 * Shows a fragment whose view is the inflated fragment_cfx_version layout; RoboGuice fills its
 * three injected fields, while onCreateView only inflates and returns the layout.
 */
package com.valvifen.alberio.cfx.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;

import roboguice.fragment.RoboFragment;

/**
 * This is the Version About fragment.
 */
public class VersionFragment extends RoboFragment {

    /**
     * RoboGuice sets these fields by injection, and no constructor or setter here assigns them.
     */
    @Inject
    private ICfxCommunication mCfxCommunication;
    @Inject
    private CfxPoller mCfxPoller;
    @Inject
    private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;


    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cfx_version, container, false);
    }
}
