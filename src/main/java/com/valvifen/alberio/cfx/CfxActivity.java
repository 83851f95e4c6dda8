/*
 * Shows a BoxControlFragment in the main layout with no arguments, so it gets no device name.
 */
package com.valvifen.alberio.cfx;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;

public class CfxActivity extends RoboAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfx);

        // On a recreate, super.onCreate has already restored the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = new BoxControlFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // add is enough here: on a first creation the container is still empty, and on a
            // recreate this branch is skipped.
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
}
