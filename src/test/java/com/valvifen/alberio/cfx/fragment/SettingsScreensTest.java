/*
 * Drives the box settings, Wi-Fi change, device list and battery protection screens in Robolectric
 * against a CfxBoxStandIn that open starts and closeBox closes after each test. joinWifi sets the
 * Wi-Fi shadow's current network and stores CfxBoxSettingsItem data under its SSID;
 * ErrorsAndAlarmsTest uses it too. Settings rows are driven with tap and choose, which click a
 * ListView row and then a row of the single-choice dialog it opens. Checks read the list through
 * AppTestSupport.shownTexts, the box's values through get, and the stored alarm type through
 * CfxSettingsPersister.
 */
package com.valvifen.alberio.cfx.fragment;

import static com.valvifen.cfx.app.AppTestSupport.runUntil;
import static com.valvifen.cfx.app.AppTestSupport.shownTexts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.valvifen.alberio.cfx.CFxBoxControlActivity;
import com.valvifen.alberio.cfx.CfxBoxSettingsActivity;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.data.SettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.AlarmType;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.cfx.app.AppTestSupport;
import com.valvifen.cfx.app.activity.AppMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import roboguice.RoboGuice;
import standin.CfxBoxStandIn;

/** Box settings, box Wi-Fi, device list, battery protection screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Null until open runs, which closeBox checks.
     */
    private CfxBoxStandIn mBox;

    @After
    public void closeBox() {
        if (mBox != null) {
            mBox.close();
        }
    }

    /** Puts the phone on the named network, with box settings stored for it; returns the SSID. */
    public static String joinWifi(String name, AlarmType alarm) {
        // The shadow's connection info is replaced, so the app reads this network as the current
        // one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(name);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Settings are keyed by the SSID that WifiInfo reports, not by the name argument, and that
        // SSID is returned for later lookups.
        CfxBoxSettingsItem stored = new CfxBoxSettingsItem(info.getSSID());
        stored.setAlarmType(alarm);
        CfxSettingsPersister.setBoxSettings(RuntimeEnvironment.getApplication(), stored);
        return info.getSSID();
    }

    /**
     * Starts the box with the given settings first, then builds the activity and runs it through
     * setup.
     */
    private <T extends Activity> T open(Class<T> activityClass, String... box) throws Exception {
        mBox = AppTestSupport.startBox(box);
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    private static void tap(ListView list, int row) {
        // The row index serves as both position and id; getChildAt(row) gives null for a row that
        // is not laid out.
        list.performItemClick(list.getChildAt(row), row, row);
        runUntil(() -> true, 100);
    }

    /** Taps the row, then the choice in its single-choice dialog. */
    private static void choose(ListView list, int row, int choice) {
        tap(list, row);
        // The dialog the row opened is the latest one Robolectric recorded; its list holds the
        // choices.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), choice);
    }

    private static boolean shows(FragmentActivity activity, int container, Class<?> screen) {
        // Waits until the container holds a fragment of the given class, returning false after
        // 10000 instead of throwing.
        return runUntil(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(container)), 10000);
    }

    @Test
    public void boxSettingsShowAndSendTheBoxsValues() throws Exception {
        // With abs=2, unit F and a ±9 alarm stored, the list reads High, Fahrenheit and ±9 °F.
        String ssid = joinWifi("BOX-1234", AlarmType.PlusMinus9);
        CfxBoxSettingsActivity activity = open(CfxBoxSettingsActivity.class, "abs=2", "unit=F");
        ListView list = activity.findViewById(R.id.settings_listview);
        assertTrue(shownTexts(list).contains("High\nTemperature unit\nFahrenheit\nTemperature alarm\n±9 °F"));

        // Row 0 is battery protection: choice 2 must send abs 0, which is shown later as Low.
        choose(list, 0, 2);
        assertTrue(runUntil(() -> "0".equals(mBox.get("abs")), 10000));
        // Row 2 is the alarm: choice 1 stores PlusMinus6 for this SSID.
        choose(list, 2, 1);
        assertEquals(AlarmType.PlusMinus6, CfxSettingsPersister.getBoxSettings(activity, ssid).getAlarmType());
        // Row 1 is the unit: choice 0 must send unit C.
        choose(list, 1, 0);
        assertTrue(runUntil(() -> "C".equals(mBox.get("unit")), 10000));
        // Switching to Celsius also changes the stored alarm from PlusMinus6 to PlusMinus3.
        assertEquals(AlarmType.PlusMinus3, CfxSettingsPersister.getBoxSettings(activity, ssid).getAlarmType());
        assertTrue(shownTexts(list).contains("Low\nTemperature unit\nCelsius\nTemperature alarm\n±3 °C"));

        // Row 4 opens LegalFragment, whose text must begin with the legal notice.
        tap(list, 4);
        assertTrue(shows(activity, R.id.fragment_container, LegalFragment.class));
        assertTrue(((TextView) activity.findViewById(R.id.legal_tv)).getText().toString().startsWith("Legal notice"));
        // Popping the back stack returns to the list, and row 3 then opens
        // BoxConnectionSettingsFragment.
        activity.getSupportFragmentManager().popBackStackImmediate();
        tap(list, 3);
        assertTrue(shows(activity, R.id.fragment_container, BoxConnectionSettingsFragment.class));
    }

    @Test
    public void boxSettingsTheBoxDidNotTakeGoBackAndSaySo() throws Exception {
        String ssid = joinWifi("BOX-1234", AlarmType.PlusMinus3);
        CfxBoxSettingsActivity activity = open(CfxBoxSettingsActivity.class, "abs=2", "unit=C");
        ListView list = activity.findViewById(R.id.settings_listview);
        assertTrue(shownTexts(list).contains("High\nTemperature unit\nCelsius\nTemperature alarm\n±3 °C"));

        // answer=0 makes the box drop the connection, so both choices below fail to reach it.
        mBox.set("answer=0");
        choose(list, 0, 2);
        choose(list, 1, 1);
        // Each failed change shows one toast, so two are expected; the latest must be the
        // setting-not-changed message.
        assertTrue(runUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals(activity.getString(R.string.box_setting_not_changed), ShadowToast.getTextOfLatestToast());
        // The list, the stored alarm and both box values all stay as they were before the failed
        // changes.
        assertTrue(shownTexts(list).contains("High\nTemperature unit\nCelsius\nTemperature alarm\n±3 °C"));
        assertEquals(AlarmType.PlusMinus3, CfxSettingsPersister.getBoxSettings(activity, ssid).getAlarmType());
        assertEquals("2", mBox.get("abs"));
        assertEquals("C", mBox.get("unit"));
    }

    /**
     * Opens box settings, goes to the Wi-Fi screen through row 3, fills in the name and password
     * and submits; the caller waits for the outcome.
     */
    private CfxBoxSettingsActivity submitWifi(String name, String password) throws Exception {
        CfxBoxSettingsActivity activity = open(CfxBoxSettingsActivity.class);
        tap(activity.findViewById(R.id.settings_listview), 3);
        assertTrue(shows(activity, R.id.fragment_container, BoxConnectionSettingsFragment.class));
        ((TextView) activity.findViewById(R.id.cfx_name_edit_text)).setText(name);
        ((TextView) activity.findViewById(R.id.cfx_password_edit_text)).setText(password);
        activity.findViewById(R.id.submit_wifi_change).performClick();
        return activity;
    }

    @Test
    public void newWifiGoesToBoxMovesSettingsAndJoins() throws Exception {
        String oldSsid = joinWifi("BOX-1234", AlarmType.PlusMinus5);
        CfxBoxSettingsActivity activity = submitWifi("CoolNet", "secret123");
        WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Waits until a network has been added to the Wi-Fi manager shadow.
        assertTrue(runUntil(() -> !manager.getConfiguredNetworks().isEmpty(), 10000));
        assertEquals("CoolNet", mBox.get("wifi"));
        assertEquals("secret123", mBox.get("password"));
        WifiConfiguration added = manager.getConfiguredNetworks().get(0);
        // The added configuration holds the SSID in quotes, the form WifiConfiguration uses for a
        // named network.
        assertEquals("\"CoolNet\"", added.SSID);
        assertTrue(shadowOf(manager).isNetworkEnabled(added.networkId));
        // Stored settings move from the old SSID to the new name: ±5 under CoolNet, nothing under
        // the old key.
        assertEquals(AlarmType.PlusMinus5, CfxSettingsPersister.getBoxSettings(activity, "CoolNet").getAlarmType());
        assertNull(CfxSettingsPersister.getBoxSettings(activity, oldSsid));
    }

    @Test
    public void refusedWifiShowsErrorAndKeepsSettings() throws Exception {
        String oldSsid = joinWifi("BOX-1234", AlarmType.PlusMinus5);
        // The name is 33 bytes, over the 32-byte SSID limit of the Wi-Fi standard, so the change
        // must be refused.
        CfxBoxSettingsActivity activity = submitWifi("CoolNet-with-a-name-over-32-bytes", "secret123");
        // The error view must appear, the box must keep its network BOX-1234, and the stored alarm
        // must stay under the old SSID.
        assertTrue(runUntil(() -> activity.findViewById(R.id.error_View).getVisibility() == View.VISIBLE, 10000));
        assertEquals("BOX-1234", mBox.get("wifi"));
        assertEquals(AlarmType.PlusMinus5, CfxSettingsPersister.getBoxSettings(activity, oldSsid).getAlarmType());
    }

    /**
     * Runs the drawer item through the NavigationView menu, then waits until its screen fills
     * flContent.
     */
    private static void openDrawerItem(AppMainActivity activity, int item, Class<?> screen) {
        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
        assertTrue(shows(activity, R.id.flContent, screen));
    }

    @Test
    public void deviceListShowsSupportedBoxesOnceAndOpensOne() throws Exception {
        AppMainActivity activity = open(AppMainActivity.class);
        // Opening the device list, leaving it and opening it again checks that the list is not
        // filled twice: two rows, each model once.
        openDrawerItem(activity, R.id.nav_multibox_fragment, MultiboxFragment.class);
        openDrawerItem(activity, R.id.nav_version_fragment, VersionFragment.class);
        openDrawerItem(activity, R.id.nav_multibox_fragment, MultiboxFragment.class);
        ListView list = activity.findViewById(R.id.devices_listview);
        assertTrue(runUntil(() -> list.getChildCount() == 2, 10000));
        assertEquals("CFX-95DZ1\nCFX-95DZ2\n", shownTexts(list));

        // Row 1 holds the CFX-95DZ2 model; tapping it starts CFxBoxControlActivity with that model
        // in the Device_name extra.
        assertEquals("CFX-95DZ2", ((Refrigerator) list.getItemAtPosition(1)).getModel());
        tap(list, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CFxBoxControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CFX-95DZ2", next.getStringExtra("Device_name"));
    }

    @Test
    public void batteryScreensPreselectTheBoxsModeAndSendAChange() throws Exception {
        AppMainActivity activity = open(AppMainActivity.class, "abs=0");
        CfxPoller poller = RoboGuice.getInjector(activity).getInstance(CfxPoller.class);
        // Waits for a first poll, so the battery screen has a mode from the box to preselect.
        assertTrue(runUntil(() -> poller.getLatestRefrigeratorInfo() != null, 10000));

        openDrawerItem(activity, R.id.nav_battery_fragment, BoxBatterySettingsFragment.class);
        // abs=0 gives Low preselected; a High click then sends abs 2.
        assertTrue(((RadioButton) activity.findViewById(R.id.button_protection_low)).isChecked());
        activity.findViewById(R.id.button_protection_high).performClick();
        assertTrue(runUntil(() -> "2".equals(mBox.get("abs")), 10000));

        // The alarm screen uses the same radio ids; Low must be checked there.
        openDrawerItem(activity, R.id.nav_alarm_fragment, BoxAlarmSettingsFragment.class);
        assertTrue(((RadioButton) activity.findViewById(R.id.button_protection_low)).isChecked());
        // A Medium click on the alarm screen sends abs 1.
        activity.findViewById(R.id.button_protection_medium).performClick();
        assertTrue(runUntil(() -> "1".equals(mBox.get("abs")), 10000));
    }

    @Test
    public void settingsItemWithoutSelectionShowsNoValue() {
        // A selection index of -1 gives an empty value, and index 0 gives the first option.
        assertEquals("", new SettingsItem("Legal", -1, Arrays.asList("a")).getSelectedValue());
        assertEquals("a", new SettingsItem("Legal", 0, Arrays.asList("a")).getSelectedValue());
    }
}
