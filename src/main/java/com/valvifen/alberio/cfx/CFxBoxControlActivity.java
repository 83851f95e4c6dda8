/*
 * Hosts a BoxControlFragment in the box settings layout and hands it the device name from the
 * launching intent. The toolbar's top menu opens either the app settings screen or the FAQ screen.
 */
package com.valvifen.alberio.cfx;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;

public class CFxBoxControlActivity extends RoboAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfx_box_settings);
        Intent intent = getIntent();
        // getStringExtra gives null when the launcher sent no Device_name. That null is copied
        // into the bundle unchanged, so the fragment has to handle a missing name.
        String device_name = intent.getStringExtra("Device_name");
        Bundle bundle = new Bundle();
        bundle.putString("Device_name", device_name);

        Fragment fragment = new BoxControlFragment();
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // There is no savedInstanceState check, so replace runs on every create. On a recreate it
        // swaps the restored fragment for a new one built from the current intent.
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        // The toolbar becomes the action bar that receives the topmenu items inflated in
        // onCreateOptionsMenu.
        setSupportActionBar(toolbar);
    }

    /**
     * Top menu toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.topmenu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //Switch to the settings activity
        if (id == R.id.action_settings) {
            // Explicit intent with no extras, so the device name is not passed on to the settings
            // screen.
            Intent i = new Intent();
            i.setClass(this, CfxAppSettingsActivity.class);
            startActivity(i);
            return true;
        }
        else if (id == R.id.action_faq){
            Intent i = new Intent();
            i.setClass(this, FAQActivity.class);
            startActivity(i);
            return true;
        }
        // Any other item id falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
