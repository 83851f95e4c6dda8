/*
 * Runs AppMainActivity in Robolectric against a CfxBoxStandIn and checks how the app shows box
 * errors and alarms. Each test changes what the box reports with set and then waits with
 * AppTestSupport.runUntil until the screen reflects the change. start launches the box before it
 * builds the activity, and tearDown destroys the activity before it closes the box. The checks
 * cover the error banner and its details activity, the warning button's errors dialog, and the
 * alarm dialog read through ShadowAlertDialog. They also cover the per-compartment temperature
 * alarm that CfxSettingsPersister stores under the connected SSID.
 */
package com.valvifen.alberio.cfx.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valvifen.alberio.cfx.ErrorDetailsFragment;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.fragment.SettingsScreensTest;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem.CompartmentAlarmInfo;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;
import com.valvifen.alberio.cfx.tcp.CfxComInterface.CFXError;
import com.valvifen.cfx.app.AppTestSupport;
import com.valvifen.cfx.app.activity.AppMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;

import standin.CfxBoxStandIn;

/**
 * Errors and alarms in the app: AppMainActivity with its BoxControlFragment against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorsAndAlarmsTest {

    /**
     * Limit passed to every runUntil wait in this class; a condition not met within it makes the
     * surrounding assertTrue fail.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Set by start and closed in tearDown; tests call set on it to change what the box reports to
     * later polls.
     */
    private CfxBoxStandIn mBox;
    private ActivityController<AppMainActivity> mController;

    @After
    public void tearDown() {
        // Each null check lets tearDown run when start never ran or failed part way; for example,
        // startBox can succeed and setup then throw, which leaves mBox set and mController null.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mBox != null) {
            mBox.close();
        }
    }

    /**
     * Starts the box with the given key=value settings (none gives the box's defaults), then
     * builds the activity through setup, which carries it to resumed, and returns it.
     */
    private AppMainActivity start(String... box) throws Exception {
        mBox = AppTestSupport.startBox(box);
        mController = Robolectric.buildActivity(AppMainActivity.class).setup();
        return mController.get();
    }

    private BoxControlFragment boxControl() {
        // The cast throws ClassCastException if another screen fills flContent, so call this only
        // while box control is shown.
        return (BoxControlFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** The message of the latest alarm dialog (AlarmViews uses the framework AlertDialog), or "". */
    private static String alarmShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as nothing shown, so the result is "" even though
        // getLatestAlertDialog still returns it; String.valueOf turns a null message into the text
        // "null".
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void errorBannerOpensOneTextPerErrorAndHidesWithoutErrors() throws Exception {
        // Three errors are reported at start, and the banner must turn visible once a poll carries
        // them.
        AppMainActivity activity = start("errors=ABS_ERROR,COMPRESSOR_FAULTY,COMPRESSOR_WORKED_FOR_ONE_CYCLE");
        View banner = activity.findViewById(R.id.errors_layout);
        assertTrue(AppTestSupport.runUntil(() -> banner.getVisibility() == View.VISIBLE, TIMEOUT));

        // The click starts ErrorDetailsFragment as an activity; the captured intent is replayed
        // into a new Robolectric activity so its error text can be read.
        banner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorDetailsFragment.class.getName(), intent.getComponent().getClassName());
        ErrorDetailsFragment details = Robolectric.buildActivity(ErrorDetailsFragment.class, intent).setup().get();
        // One text each, and none for the error ending in CYCLE.
        assertEquals(details.getString(R.string.error_text_abs) + details.getString(R.string.error_text_compressor_faulty),
                ((TextView) details.findViewById(R.id.error_list)).getText().toString());

        // An empty errors value clears the list; any visibility other than VISIBLE then passes.
        mBox.set("errors=");
        assertTrue(AppTestSupport.runUntil(() -> banner.getVisibility() != View.VISIBLE, TIMEOUT));
    }

    @Test
    public void warningButtonListsCurrentErrors() throws Exception {
        AppMainActivity activity = start();
        ArrayList<View> found = new ArrayList<>();
        // The warning button is found by its content description equal to the warning string;
        // get(0) below throws if no view carries it.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.warning),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View warning = found.get(0);
        TextView power = activity.findViewById(R.id.power_source_tv);
        assertTrue(AppTestSupport.runUntil(() -> power.getText().length() > 0, TIMEOUT)); // first update shown

        // No errors: no dialog.
        warning.performClick();
        // Idles the main looper so a dialog that the click had posted would already be committed
        // before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("errors_dialog"));

        mBox.set("errors=ABS_ERROR,THERMOSTAT_FAULTY");
        // Waiting until the fragment holds both errors makes sure the next click sees them and not
        // the empty list from before.
        assertTrue(AppTestSupport.runUntil(() -> boxControl().getCurrentErrors().size() == 2, TIMEOUT));
        warning.performClick();
        assertTrue(AppTestSupport.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("errors_dialog") != null, TIMEOUT));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errors_dialog");
        assertTrue(dialog.getDialog().isShowing());
        // The list adapter items are the error names in box order, and there must be exactly two
        // rows.
        ListAdapter items = ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView().getAdapter();
        assertEquals(Arrays.asList("ABS_ERROR", "THERMOSTAT_FAULTY"), Arrays.asList(items.getItem(0), items.getItem(1)));
        assertEquals(2, items.getCount());
    }

    @Test
    public void alarmDialogShowsErrorsOnlyWhileAlarmsEnabled() throws Exception {
        AppMainActivity activity = start("errors=SOLENOID_VALVE_FAULTY");
        // The alarm message is the error list in bracketed form, here with one error.
        assertTrue(AppTestSupport.runUntil(() -> alarmShown().equals("[SOLENOID_VALVE_FAULTY]"), TIMEOUT));

        // Alarms are switched off in preferences before the next error arrives, so that error must
        // not reach the alarm dialog.
        new CfxSharedPreferencesHelper_univeral().enableAlarms(activity, false);
        mBox.set("errors=THERMOSTAT_FAULTY");
        // Once the box control screen holds the new error, its update has been relayed.
        assertTrue(AppTestSupport.runUntil(() -> boxControl().getCurrentErrors().contains(CFXError.THERMOSTAT_FAULTY), TIMEOUT));
        // The earlier dialog may still show SOLENOID_VALVE_FAULTY, so only the absence of the new
        // error is checked.
        assertFalse(alarmShown().contains("THERMOSTAT_FAULTY"));
    }

    @Test
    public void temperatureAlarmArmsInsideRangeFiresOutsideAndResetsOnNewTarget() throws Exception {
        // Points the Wi-Fi shadow at a named network and stores ±3 box settings under the exact
        // string getSSID returns, which is the key the stored alarm is later read back with.
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("BOX-1234");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        String ssid = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        CfxBoxSettingsItem item = new CfxBoxSettingsItem(ssid);
        item.setAlarmType(CfxBoxSettingsItem.AlarmType.PlusMinus3);
        CfxSettingsPersister.setBoxSettings(app, item);

        // Actual and target are both 3, inside ±3, so the first compartment alarm for the SSID
        // should become armed.
        start("compartments=1", "actual1=3", "target1=3");
        // Inside the range: armed, no alarm.
        assertTrue(AppTestSupport.runUntil(() -> alarm(app, ssid) != null
                && alarm(app, ssid).isShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(), TIMEOUT));
        // Armed while in range: no temperature alarm may be in the dialog.
        assertFalse(alarmShown().contains("TEMPERATURE_ALARM_1_ERROR"));

        // An actual of 10 is 7 above the target 3, beyond ±3, so the armed alarm must fire.
        mBox.set("actual1=10");
        assertTrue(AppTestSupport.runUntil(() -> alarmShown().contains("TEMPERATURE_ALARM_1_ERROR"), TIMEOUT));

        // A new target disarms it; still out of range, so no alarm.
        mBox.set("target1=-10");
        // Waits until the stored alarm holds the new target before reading its armed flag.
        assertTrue(AppTestSupport.runUntil(() -> alarm(app, ssid).getTargetTemperature() == -10, TIMEOUT));
        assertFalse(alarm(app, ssid).isShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds());
        // A shown dialog without the temperature alarm text passes; an empty result keeps the wait
        // going.
        assertTrue(AppTestSupport.runUntil(() -> !alarmShown().isEmpty() && !alarmShown().contains("TEMPERATURE_ALARM_1_ERROR"), TIMEOUT));
    }

    @Test
    public void compartmentWithTargetMinus50RaisesNoTemperatureAlarm() throws Exception {
        // Stores ±3 settings for BOX-1234 and points the Wi-Fi shadow at it, as the previous test
        // does inline.
        SettingsScreensTest.joinWifi("BOX-1234", CfxBoxSettingsItem.AlarmType.PlusMinus3);
        // Compartment 1 inside its range sets the latch; compartment 2 is 70 degrees off -50.
        start("compartments=2", "actual1=3", "target1=3", "actual2=20", "target2=-50");
        // Waits for a first poll to appear on screen, then runs 1500 more so later polls have time
        // to raise an alarm.
        TextView power = mController.get().findViewById(R.id.power_source_tv);
        assertTrue(AppTestSupport.runUntil(() -> power.getText().length() > 0, TIMEOUT));
        AppTestSupport.run(1500);
        // Compartment 2 at 20 against -50 is 70 off, yet no temperature alarm may appear.
        assertFalse(boxControl().getCurrentErrors().contains(CFXError.TEMPERATURE_ALARM_ERROR));

        // Compartment 1 moves to 7 off its target 3, beyond ±3, so an alarm must appear, and only
        // one, with none added for compartment 2.
        mBox.set("actual1=10");
        assertTrue(AppTestSupport.runUntil(() -> boxControl().getCurrentErrors().contains(CFXError.TEMPERATURE_ALARM_ERROR), TIMEOUT));
        assertEquals(1, boxControl().getCurrentErrors().stream().filter(CFXError.TEMPERATURE_ALARM_ERROR::equals).count());
    }

    /**
     * Returns the first stored compartment alarm for the SSID, or null while there is none; it
     * throws if getBoxSettings returns null.
     */
    private static CompartmentAlarmInfo alarm(Context context, String ssid) {
        CompartmentAlarmInfo[] alarms = CfxSettingsPersister.getBoxSettings(context, ssid).getCompartmentAlarms();
        return alarms.length == 0 ? null : alarms[0];
    }
}
