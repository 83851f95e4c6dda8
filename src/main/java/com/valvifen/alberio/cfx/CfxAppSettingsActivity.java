/*
 * Shows CfxAppSettingsFragment in the shared box settings layout and uses the app toolbar as the
 * action bar.
 */
package com.valvifen.alberio.cfx;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valvifen.alberio.cfx.fragment.CfxAppSettingsFragment;
import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;

public class CfxAppSettingsActivity extends RoboAppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfx_box_settings);
        Intent intent = getIntent();
        String device_name = intent.getStringExtra("Device_name");
        Bundle bundle = new Bundle();
        bundle.putString("Device_name", device_name);

        Fragment fragment = new CfxAppSettingsFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // There is no savedInstanceState check, so on a recreate the restored fragment is replaced
        // by a fresh one. The fragment is given no arguments.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        // The toolbar must be set after setContentView, since findViewById searches the layout
        // inflated there.
        setSupportActionBar(toolbar);
    }
}
