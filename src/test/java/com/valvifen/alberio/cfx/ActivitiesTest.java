/*
 * Runs the app's activities under Robolectric. The tests check the settings list, the alarms
 * switch, opening a box's settings, keeping one box control fragment across a recreate, and the
 * toolbar menu with the FAQ link. Tests that need a box start one with AppTestSupport.startBox and
 * close it in finally. Started activities are checked through getNextStartedActivity.
 */
package com.valvifen.alberio.cfx;

import static com.valvifen.cfx.app.AppTestSupport.runUntil;
import static com.valvifen.cfx.app.AppTestSupport.shownTexts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;
import com.valvifen.cfx.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CfxBoxStandIn;

/** App settings and the top menu with the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    @Test
    public void appSettingsListBoxesOpenOneAndSwitchAlarms() throws Exception {
        CfxAppSettingsActivity activity = Robolectric.buildActivity(CfxAppSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_settings_devices);
        // The settings list is expected to fill with three rows, CFX1 to CFX3.
        assertTrue(runUntil(() -> list.getChildCount() == 3, 10000));
        assertEquals("CFX1\nCFX2\nCFX3\n", shownTexts(list));

        CompoundButton alarms = activity.findViewById(R.id.alarms_switch);
        // The switch starts checked. One click must write false to the alarms preference, read
        // back through a new helper instance.
        assertTrue(alarms.isChecked());
        alarms.performClick();
        assertFalse(new CfxSharedPreferencesHelper_univeral().isAlarmsEnabled(activity));

        View row = list.getChildAt(1);
        // Clicking position 1 must start CfxBoxSettingsActivity with the row's name, CFX2, in the
        // Device_name extra.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CfxBoxSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CFX2", next.getStringExtra("Device_name"));

        CfxBoxStandIn box = AppTestSupport.startBox();
        try {
            // The same intent must give the fragment in fragment_container a Device_name argument
            // of CFX2.
            CfxBoxSettingsActivity settings = Robolectric.buildActivity(CfxBoxSettingsActivity.class, next).setup().get();
            Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals("CFX2", shown.getArguments().getString("Device_name"));
        } finally {
            box.close();
        }
    }

    @Test
    public void boxControlIsShownOnceAfterARecreate() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox();
        try {
            ActivityController<CfxActivity> controller = Robolectric.buildActivity(CfxActivity.class).setup();
            controller.recreate();
            // The condition is true at once and the result is ignored.
            runUntil(() -> true, 100);
            // Counts BoxControlFragment instances. After the recreate exactly one must exist, so
            // restoring state must not add a second.
            int shown = 0;
            for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof BoxControlFragment) shown++;
            }
            assertEquals(1, shown);
            // The activity is torn down before the box closes.
            controller.pause().stop().destroy();
        } finally {
            box.close();
        }
    }

    @Test
    public void topMenuOpensSettingsAndFaqWithWorkingLink() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox();
        try {
            CFxBoxControlActivity activity = Robolectric.buildActivity(CFxBoxControlActivity.class).setup().get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu();
            // The menu may appear only after setup, so the test waits for the FAQ item.
            assertTrue(runUntil(() -> menu.findItem(R.id.action_faq) != null, 10000));
            // getNextStartedActivity consumes each started intent, so the two checks see settings
            // first and FAQ second.
            menu.performIdentifierAction(R.id.action_settings, 0);
            assertEquals(CfxAppSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            menu.performIdentifierAction(R.id.action_faq, 0);
            assertEquals(FAQActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
            TextView text = faq.findViewById(R.id.faq_link_textview);
            // Without LinkMovementMethod the spans in the text would not react to taps.
            assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            // Clicking the first URLSpan must start an activity whose data is the FAQ address.
            links[0].onClick(text);
            assertEquals("https://example.com/faq", shadowOf(faq).getNextStartedActivity().getDataString());
        } finally {
            box.close();
        }
    }
}
