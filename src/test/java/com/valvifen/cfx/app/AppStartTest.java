/*
 * Drives the full app under Robolectric against a CfxBoxStandIn on loopback. The first case writes
 * a language to the app's preferences and reruns CfxApplication.onCreate to apply it. It then
 * builds AppMainActivity and fires an AlarmEvent on the named global EventManager, expecting a
 * dialog that names the error. The second case seeds two compartment readings and runs the main
 * looper, with real time passing, until the polled values show. It then changes a reading and
 * waits for the compartment to hide.
 */
package com.valvifen.cfx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.event.AlarmEvent;
import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.cfx.app.activity.AppMainActivity;
import com.valvifen.cfx.app.persistent.CfxAppSharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import standin.CfxBoxStandIn;

/** The start and the live box view, through the launcher against the box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private CfxBoxStandIn mBox;

    @After
    public void closeBox() {
        if (mBox != null) {
            mBox.close();
        }
    }

    @Test
    public void startAppliesStoredLanguageStartsAlarmViewsAndOpensBoxControl() throws Exception {
        mBox = AppTestSupport.startBox();
        CfxApplication application = (CfxApplication) RuntimeEnvironment.getApplication();
        // Robolectric has already created the application before this point, so onCreate is called
        // again to pick up the stored language.
        new CfxAppSharedPreferencesHelper().setLanguage(application, "de");
        application.onCreate();
        assertEquals("de", application.getResources().getConfiguration().locale.getLanguage());

        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        // Lets queued main-thread work run for 100 ms before the content fragment is checked.
        AppTestSupport.run(100);
        // flContent comes from the app module's R, while the compartment ids below come from the
        // library's R.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.valvifen.cfx.app.R.id.flContent)
                instanceof BoxControlFragment);

        // The started AlarmViews shows what is fired on the global event manager.
        EventManager global = RoboGuice.getInjector(application)
                .getInstance(Key.get(EventManager.class, Names.named("GlobalEventManager")));
        // The event carries one error and the activity; the dialog text is read only from views
        // that are shown.
        global.fire(new AlarmEvent(Collections.singletonList(CfxComInterface.CFXError.ABS_ERROR), activity));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(AppTestSupport.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("ABS_ERROR"));
    }

    @Test
    public void boxControlShowsLiveBoxAndHidesAnAbsentSecondCompartment() throws Exception {
        mBox = AppTestSupport.startBox("compartments=2", "actual1=5", "actual2=-17", "ac=0", "voltage=11.8", "unit=C");
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        View second = activity.findViewById(R.id.compartment2);

        // Visibility only changes once polled values arrive from the box on background threads, so
        // the check waits up to ten seconds.
        assertTrue(AppTestSupport.runUntil(() -> second.getVisibility() == View.VISIBLE, 10000));
        assertEquals("5", text(activity.findViewById(R.id.compartment1)));
        assertEquals("-17", text(second));
        assertEquals("°C", ((TextView) second.findViewById(R.id.temperature_unit_tv)).getText().toString());
        // The pattern accepts either a dot or a comma as the decimal separator, since the number
        // may be formatted for the current locale.
        assertTrue(((TextView) activity.findViewById(R.id.power_source_tv)).getText().toString().matches("DC 11[.,]8V"));

        // The box value is changed while the activity runs; a reading of -45 for compartment 2
        // must make that compartment GONE after the next update.
        mBox.set("actual2=-45");
        assertTrue(AppTestSupport.runUntil(() -> second.getVisibility() == View.GONE, 10000));
    }

    /**
     * Reads the temperature text inside one compartment view.
     */
    private static String text(View compartment) {
        return ((TextView) compartment.findViewById(R.id.temperature_tv)).getText().toString();
    }
}
