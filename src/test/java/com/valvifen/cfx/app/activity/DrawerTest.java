/*
 * Exercises the navigation drawer of AppMainActivity with a CfxBoxStandIn running for each case.
 * The first case switches screens through menu actions and back, reads the header's version and
 * build text, and clicks two switches whose toasts report the new setting. The second registers a
 * box network with the shadow WifiManager. It checks that disconnect and connect disable and
 * enable that network, and that connecting with Wi-Fi off enables Wi-Fi and joins the network
 * after a connectivity broadcast. Last, it checks that confirming box deletion removes the stored
 * settings.
 */
package com.valvifen.cfx.app.activity;

import static com.valvifen.cfx.app.AppTestSupport.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.fragment.VersionFragment;
import com.valvifen.alberio.cfx.fragment.SettingsScreensTest;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.AlarmType;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.cfx.app.AppTestSupport;
import com.valvifen.cfx.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.CfxBoxStandIn;

/** The drawer of AppMainActivity against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final CfxBoxStandIn mBox;

    public DrawerTest() throws Exception {
        mBox = AppTestSupport.startBox();
    }

    @After
    public void closeBox() {
        mBox.close();
    }

    /**
     * Runs the main looper for up to ten seconds until flContent holds a fragment of the given
     * class.
     */
    private static boolean shows(AppMainActivity activity, Class<?> screen) {
        return runUntil(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.flContent)), 10000);
    }

    /**
     * Finds views in the drawer whose text equals the given string resource and clicks the first
     * one; with no match, get(0) throws.
     */
    private static void clickSwitch(AppMainActivity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.nvView).findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void drawerSwitchesScreensBackReturnsAndShowsVersion() {
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nvView);
        assertTrue(shows(activity, BoxControlFragment.class));

        // performIdentifierAction runs the menu item's action as a tap would, without opening the
        // drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_version_fragment, 0);
        assertTrue(shows(activity, VersionFragment.class));
        assertEquals("Version", activity.getTitle().toString());

        // Back must restore the box screen and mark the first menu item as checked again.
        activity.onBackPressed();
        assertTrue(shows(activity, BoxControlFragment.class));
        assertTrue(nav.getMenu().findItem(R.id.nav_first_fragment).isChecked());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("1.4", ((TextView) activity.findViewById(R.id.version_tv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.build_tv)).getText().toString().contains("2020"));

        // Each switch reports its new value in a toast; only the latest toast is read.
        clickSwitch(activity, R.string.two_compartments);
        assertEquals("Compartment is 2", ShadowToast.getTextOfLatestToast());
        clickSwitch(activity, R.string.fahrenheit);
        assertEquals("Temp is F", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boxNetworkConnectDisconnectAndDeleteBox() {
        // The SSID that joinWifi returns names the box network registered below, and it is also
        // the key for the box's stored settings checked at the end.
        String ssid = SettingsScreensTest.joinWifi("BOX-1234", AlarmType.PlusMinus3);
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        int id = manager.addNetwork(config);
        // Passing false leaves the other configured networks enabled.
        manager.enableNetwork(id, false);

        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // onDisconnect and onConnect are called directly, so the network's enabled flag flips
        // without any UI.
        activity.onDisconnect();
        assertFalse(shadowOf(manager).isNetworkEnabled(id));
        activity.onConnect();
        assertTrue(shadowOf(manager).isNetworkEnabled(id));
        // onConnect with Wi-Fi off switches it on and joins the box's network once connected.
        manager.disableNetwork(id);
        manager.setWifiEnabled(false);
        activity.onConnect();
        assertTrue(manager.isWifiEnabled());
        // The connectivity broadcast carries a connected Wi-Fi NetworkInfo, the event the activity
        // waits for before joining the box network.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        assertTrue(runUntil(() -> shadowOf(manager).isNetworkEnabled(id), 10000));

        // confirmDeleteBox shows a dialog. Its positive button is clicked, and the stored settings
        // for the SSID must then be gone.
        activity.confirmDeleteBox();
        // The result is not checked here; if no dialog appears, the cast below fails.
        runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> CfxSettingsPersister.getBoxSettings(activity, ssid) == null, 10000));
    }
}
