/*
 * Main screen after connecting: a navigation drawer that swaps one fragment at a time into the
 * content frame. The drawer toggle shows the hamburger icon only while the fragment back stack is
 * empty; otherwise the home button pops the stack. The Wi-Fi name read at startup is reused by the
 * connect and disconnect callbacks. It also shows an errors dialog built from the box control
 * fragment's current errors, and a delete confirmation.
 */
package com.valvifen.cfx.app.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.cfx.app.R;
import com.valvifen.cfx.app.fragment.DeleteBoxFragment;
import com.valvifen.cfx.app.wifi.WifiHandler;
import com.valvifen.alberio.cfx.IConnectableActivity;
import com.valvifen.alberio.cfx.alarm.ErrorsDialogFragment;
import com.valvifen.alberio.cfx.fragment.BoxAlarmSettingsFragment;
import com.valvifen.alberio.cfx.fragment.BoxBatterySettingsFragment;
import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.fragment.BoxSettingsFragment;
import com.valvifen.alberio.cfx.fragment.MultiboxFragment;
import com.valvifen.alberio.cfx.fragment.VersionFragment;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.ContentView;

/**
 * This activity is where the main work is really done.
 */
@ContentView(R.layout.activity_main)
public class AppMainActivity extends RoboAppCompatActivity implements BoxControlFragment.OnToggleConnectionListener, IConnectableActivity {

    private DrawerLayout mDrawer;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    //Private attributes
    private NavigationView mNavDrawer;
    //Used when changes fragments to mark what was the selected item.
    private MenuItem mLastSelectedMenuItem;
    /**
     * Set once in onCreate from the current Wi-Fi name. While it is null, onConnect and
     * onDisconnect do nothing.
     */
    private String mSSID;
    @Inject
    private WifiHandler mWifiHandler;
    @Inject @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;

    /**
     * Bound to the main looper, so its message handling may touch views. On any message it
     * re-marks the last selected item as checked in the drawer, and does nothing if no item was
     * selected yet.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            //Check if any fragment has been selected before
            if(mLastSelectedMenuItem != null){
                mLastSelectedMenuItem.setChecked(true);
                mNavDrawer.setCheckedItem(mLastSelectedMenuItem.getItemId());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Main app", "Starting main activity");
        // The box's network is the one the phone is on when the app starts.
        mSSID = mWifiHandler.getWifiName();
        // Set a Toolbar to replace the ActionBar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Cannot be null here because the toolbar was installed as the action bar on the line
        // above.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Find the DrawerLayout we declared in the XML
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Setup drawer toggle
        mDrawerToggle = setupDrawerToggle();

        // Tie DrawerLayout events to the ActionBarToggle
        mDrawer.addDrawerListener(mDrawerToggle);
        //Set back stack listener to keep track of whether a top level fragment is displayed
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
        // The drawer view must be assigned before the next two calls. getBoxControlItem returns
        // null without it, and selectDrawerItem then returns early, leaving the content frame
        // empty.
        mNavDrawer = (NavigationView) findViewById(R.id.nvView);
        // Setup drawer view
        setupDrawerContent(mNavDrawer);
        // Opens the box control fragment as the first screen and checks its drawer item.
        selectDrawerItem(getBoxControlItem());


    }

    /**
     * Field initializers run before onCreate, so this listener already exists when onCreate
     * registers it.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            syncActionBarArrowState();
        }
    };

    /**
     * Removes the back stack listener before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Unregisters the listener added in onCreate, so the fragment manager no longer calls back
        // into this activity after it is destroyed.
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        super.onDestroy();
    }

    /**
     * Switch click event listener
     * @param view Switch view
     */
    public void toggleCompartments(View view) {
        // Is the toggle on?
        boolean on = ((Switch) view).isChecked();

        // The switch's checked state picks the message: checked means two compartments, unchecked
        // means one. The view must be a Switch, or the cast throws ClassCastException.
        if (on) {
            Toast.makeText(AppMainActivity.this,"Compartment is 2", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AppMainActivity.this,"Compartment is 1", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as toggleCompartments: checked shows Fahrenheit and unchecked shows Celsius.
     * Only a toast is shown; nothing is stored.
     */
    public void toggleTempUnit(View view) {
        // Is the toggle on?
        boolean on = ((Switch) view).isChecked();

        if (on) {
            Toast.makeText(AppMainActivity.this,"Temp is F", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AppMainActivity.this,"Temp is C", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zero is passed for both accessibility description resources. Closing the drawer restores the
     * indicator state that matches the back stack.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {

        return new ActionBarDrawerToggle(this, mDrawer, 0, 0){
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                syncActionBarArrowState();
            }

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                // While the drawer is open the hamburger stays shown, whatever the back stack
                // holds. onDrawerClosed recomputes it.
                mDrawerToggle.setDrawerIndicatorEnabled(true);//Always make it true in this state
                TextView tvVersion = (TextView) findViewById(R.id.version_tv);
                TextView tvBuild = (TextView) findViewById(R.id.build_tv);
                tvVersion.setText("1.4");
                // Date.toString renders the fixed millisecond value in the device's default time
                // zone.
                tvBuild.setText("" + new Date(1593527716253L));
            }
        };
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The nested if has no braces. When the indicator is shown, the toggle gets the click
        // first; if it does not consume it, control falls through to the back-stack check below.
        if (mDrawerToggle.isDrawerIndicatorEnabled())
            // The action bar home/up action should open or close the drawer.
            if(mDrawerToggle.onOptionsItemSelected(item)){
                return true;
            }
        // popBackStackImmediate returns false on an empty stack, so the home button then falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home && getSupportFragmentManager().popBackStackImmediate()) {
            // The action bar home/up action should go to the previous popped fragment
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // EVENTS
    /**
     * Disconnect from the current network
     */
    @Override
    public void onDisconnect(){
        // Disconnects only from the network recorded at startup, not from whichever network is
        // current.
        if(mSSID != null){
            mWifiHandler.disconnect(mSSID);
        }
    }

    /**
     * Reconnect to the setup network.
     */
    @Override
    public void onConnect(){
        if(mSSID != null){
            mWifiHandler.connectToWifi(this, mSSID);
        }
    }

    /**
     * Back leaves the screen only from the box control item. For example, with Settings checked
     * and the indicator shown, back switches to box control instead. If the indicator is hidden
     * because the stack has entries, or no item is found, the default handling runs.
     */
    @Override
    public void onBackPressed() {
        MenuItem checkedItem =  getCheckedItem();
        MenuItem boxControlItem = getBoxControlItem();
        if(checkedItem == null || boxControlItem == null){
            super.onBackPressed();
        }else if(checkedItem.getItemId() == boxControlItem.getItemId()){
            super.onBackPressed();
        }else if(mDrawerToggle.isDrawerIndicatorEnabled()){
            selectDrawerItem(boxControlItem);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Returns the activity to show while connecting.
     */
    @Override
    public Class<?> getConnectingActivityClass() {
        return ConnectingActivity.class;
    }
    // Navigation drawer stuff
    /**
     *  Returns the selected menu item
     */
    private MenuItem getCheckedItem(){
        // Scans only the menu's top-level items in order and returns the first checked one.
        // Returns null when the drawer or menu is missing, or nothing is checked.
        if(mNavDrawer!= null){
            Menu menu = mNavDrawer.getMenu();
            if(menu != null){
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if(menuItem != null && menuItem.isChecked()){
                        return menuItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Return the menu item for box control
     * @return the box control menu item
     */
    private MenuItem getBoxControlItem(){
        // Finds the item whose id is nav_first_fragment by a linear scan. Returns null if the
        // drawer, the menu or that item is missing.
        if(mNavDrawer!= null){
            Menu menu = mNavDrawer.getMenu();
            if(menu != null){
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    if(menuItem != null && menuItem.getItemId() == R.id.nav_first_fragment){
                        return menuItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Setup the Navigation Drawer listener
     */
    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }
    //Fragments click handling
    public void selectDrawerItem(MenuItem menuItem) {
        // Null arrives when getBoxControlItem found no matching item.
        if(menuItem == null){
            return;
        }
        // Selecting the current item again only re-checks it and does not rebuild the fragment.
        if(mLastSelectedMenuItem != null && menuItem.getItemId() == mLastSelectedMenuItem.getItemId()){
            menuItem.setChecked(true);
            return;
        }

        Fragment fragment;

        // Each case replaces the content frame's fragment without adding a back-stack entry, so
        // switching through the drawer never shows the back arrow.
        switch (menuItem.getItemId()) {
            case R.id.nav_first_fragment:
                fragment = new BoxControlFragment();
                // Unlike the other branches, commit() throws IllegalStateException if it runs
                // after the activity's state has been saved.
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
                break;
            case R.id.nav_settings_fragment:
                fragment = new BoxSettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
            case R.id.nav_multibox_fragment:
                fragment = new MultiboxFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
            case R.id.nav_version_fragment:
                fragment = new VersionFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
            case R.id.nav_battery_fragment:
                fragment = new BoxBatterySettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
            case R.id.nav_alarm_fragment:
                fragment = new BoxAlarmSettingsFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
            // Any unknown item id falls back to a new box control fragment.
            default:
                fragment = new BoxControlFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                break;
        }

        // Highlight the selected item
        if(mLastSelectedMenuItem != null){
            mLastSelectedMenuItem.setChecked(false);
        }
        mLastSelectedMenuItem = menuItem;
        mLastSelectedMenuItem.setChecked(true);
        // Set action bar title
        setTitle(menuItem.getTitle());
        // Close the navigation drawer
        mDrawer.closeDrawers();
    }

    /**
     * Uses the first BoxControlFragment found among the added fragments. The dialog opens only
     * when that fragment exists and reports at least one error. Each error's name() string is put
     * in the list passed under the "ERRORS_ARRAY" key.
     */
    public void onWarning(View view){
        BoxControlFragment boxControlFragment = null;
        for(Fragment fragment: getSupportFragmentManager().getFragments()){
            if(fragment instanceof BoxControlFragment){
                boxControlFragment = (BoxControlFragment) fragment;
                break;
            }
        }
        if(boxControlFragment != null) {
            List<CfxComInterface.CFXError> errors = boxControlFragment.getCurrentErrors();
            Log.d("ERROR: ", "Size: " + errors.size());
            if (errors != null && errors.size() > 0) {
                ArrayList<String> arrayList = new ArrayList<>(errors.size());
                for (CfxComInterface.CFXError error : errors) {
                    arrayList.add(error.name());
                }
                ErrorsDialogFragment newFragment = new ErrorsDialogFragment();
                Bundle args = new Bundle();
                args.putStringArrayList("ERRORS_ARRAY", arrayList);
                newFragment.setArguments(args);
                newFragment.show(getSupportFragmentManager(), "errors_dialog");
            }
        }
    }

    /**
     * Shows the delete confirmation dialog with the tag "delete" through the framework fragment
     * manager.
     */
    public void confirmDeleteBox(){
        new DeleteBoxFragment().show(getFragmentManager(), "delete");
    }


    /**
     * The hamburger is shown only when the back stack is empty. With one entry it is hidden, the
     * arrow shows, and home pops that entry in onOptionsItemSelected.
     */
    private void syncActionBarArrowState() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
    }
}
