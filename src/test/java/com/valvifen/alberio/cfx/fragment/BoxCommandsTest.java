/*
 * Exercises the box control screen of AppMainActivity with clicks, touch events and confirmation
 * dialogs, then checks both the values the CfxBoxStandIn received and what later polls show on
 * screen. start registers a counter for OnNewCfxInfo on the GlobalEventManager, so a test can wait
 * for a number of polls after an action instead of a fixed time. confirmDialog finds the AndroidX
 * AlertDialog among Robolectric's shown dialogs, and confirm checks its question and presses its
 * positive button. waitFor wraps runUntil in an assertion, so an unmet condition fails the test
 * after TIMEOUT.
 */
package com.valvifen.alberio.cfx.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alberio.dometicseekbar.AlberioSeekBar;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.event.OnNewCfxInfo;
import com.valvifen.alberio.cfx.views.CoolBoxView;
import com.valvifen.cfx.app.AppTestSupport;
import com.valvifen.cfx.app.activity.AppMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import standin.CfxBoxStandIn;

/**
 * Target temperature, power, compartments and doors on the box control screen of
 * AppMainActivity, against the box stand-in: the user clicks, confirms, and the box and the next
 * polls show the change.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxCommandsTest {

    private static final long TIMEOUT = 10000;

    private CfxBoxStandIn mBox;
    private ActivityController<AppMainActivity> mController;
    /**
     * Decor view of the activity; lookups go through compartment1 or compartment2 first because
     * both compartment layouts reuse the same child ids.
     */
    private View mScreen;
    /**
     * Count of OnNewCfxInfo events since start registered its observer; only that listener changes
     * it.
     */
    private int mPolls;

    @After
    public void tearDown() {
        try {
            // tearDown assumes start ran: mBox is closed without a null check, inside finally so
            // it is closed even if destroying the activity throws.
            if (mController != null) mController.pause().stop().destroy();
        } finally {
            mBox.close();
        }
    }

    @Test
    public void plusMinusAndDragSetTheTarget() {
        start();
        AlberioSeekBar seekBar1 = mScreen.findViewById(R.id.compartment1).findViewById(R.id.compartment_sb);
        AlberioSeekBar seekBar2 = mScreen.findViewById(R.id.compartment2).findViewById(R.id.compartment_sb);
        // The shown value is progress plus the bar's minimum; the box's default target1 gives 3.
        assertEquals(3, seekBar1.getProgress() + seekBar1.getMinDisplayableValue());

        // Plus on compartment 1 raises 3 to 4 on the box.
        mScreen.findViewById(R.id.compartment1).findViewById(R.id.plus_btn).performClick();
        waitFor(() -> mBox.get("target1").equals("4"));
        // Minus on compartment 2 must bring its target to -21 on the box.
        mScreen.findViewById(R.id.compartment2).findViewById(R.id.minus_btn).performClick();
        waitFor(() -> mBox.get("target2").equals("-21"));

        // A drag from the middle of the vertical bar to its top: the top is 10 °C.
        float x = seekBar1.getWidth() / 2f;
        // Down, move and up go out as separate events at the bar's centre column; y 0 is the top
        // edge.
        touch(seekBar1, MotionEvent.ACTION_DOWN, x, seekBar1.getHeight() / 2f);
        touch(seekBar1, MotionEvent.ACTION_MOVE, x, 0);
        touch(seekBar1, MotionEvent.ACTION_UP, x, 0);
        waitFor(() -> mBox.get("target1").equals("10"));

        // The polls after the held ones show the box's targets.
        int polls = mPolls;
        // After more than four further polls, both bars must show the box's values, 10 and -21.
        waitFor(() -> mPolls > polls + 4);
        assertEquals(10, seekBar1.getProgress() + seekBar1.getMinDisplayableValue());
        assertEquals(-21, seekBar2.getProgress() + seekBar2.getMinDisplayableValue());
    }

    @Test
    public void plusAtTheTopSendsNothingAndTheScreenKeepsFollowingTheBox() {
        // target1 starts at 10, the top of the bar.
        start("target1=10");
        AlberioSeekBar seekBar1 = mScreen.findViewById(R.id.compartment1).findViewById(R.id.compartment_sb);
        assertEquals(10, seekBar1.getProgress() + seekBar1.getMinDisplayableValue());

        // The plus click at the top must not send 11; the box then changes to 5, and the bar must
        // follow it.
        mScreen.findViewById(R.id.compartment1).findViewById(R.id.plus_btn).performClick();
        mBox.set("target1=5");
        waitFor(() -> seekBar1.getProgress() + seekBar1.getMinDisplayableValue() == 5);
        // The box still holds 5, so no write from the click arrived after the change.
        assertEquals("5", mBox.get("target1"));
    }

    @Test
    public void powerButtonSwitchesTheBox() {
        start();
        ImageButton power = mScreen.findViewById(R.id.power_btn);
        CoolBoxView picture = mScreen.findViewById(R.id.compartments_iv);
        assertTrue(picture.isEnabled());
        // The icon is identified by its resource id: ikoner_08 while the box is on and ikoner_20
        // while it is off.
        assertEquals(R.mipmap.cfx_android_ikoner_08, shadowOf(power.getDrawable()).getCreatedFromResId());

        power.performClick();
        // Pressing yes on the question sends on=0 to the box.
        confirm("Turn the box off?");
        waitFor(() -> mBox.get("on").equals("0"));
        int polls = mPolls;
        // More than three polls after the switch, the screen must show the off state.
        waitFor(() -> mPolls > polls + 3);
        assertFalse(picture.isEnabled());
        assertEquals(R.mipmap.cfx_android_ikoner_20, shadowOf(power.getDrawable()).getCreatedFromResId());
        // Off disables the picture, swaps the icon and disables compartment 1's plus button.
        assertFalse(mScreen.findViewById(R.id.compartment1).findViewById(R.id.plus_btn).isEnabled());

        power.performClick();
        confirm("Turn the box on?");
        waitFor(() -> mBox.get("on").equals("1"));
        waitFor(() -> picture.isEnabled()
                && mScreen.findViewById(R.id.compartment1).findViewById(R.id.plus_btn).isEnabled());
        assertEquals(R.mipmap.cfx_android_ikoner_08, shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapOnAHalfSwitchesThatCompartment() {
        start();
        CoolBoxView picture = mScreen.findViewById(R.id.compartments_iv);
        // Both compartments active is the required starting state.
        waitFor(() -> picture.getActiveCompartment() == CoolBoxView.ACTIVE_COMPARTMENT_BOTH);

        // Three quarters of the width is the right half, compartment 2; a quarter of the width is
        // the left half, compartment 1.
        tap(picture, picture.getWidth() * 3 / 4f);
        confirm("Turn this compartment off?");
        waitFor(() -> mBox.get("on2").equals("0"));
        // With compartment 2 off, only the left half is active and compartment 2's plus button is
        // disabled.
        waitFor(() -> picture.getActiveCompartment() == CoolBoxView.ACTIVE_COMPARTMENT_LEFT);
        Button plus2 = mScreen.findViewById(R.id.compartment2).findViewById(R.id.plus_btn);
        assertFalse(plus2.isEnabled());

        tap(picture, picture.getWidth() / 4f);
        confirm("Turn this compartment off?");
        waitFor(() -> mBox.get("on1").equals("0"));

        // Tapping a compartment that is off asks to turn it on.
        tap(picture, picture.getWidth() * 3 / 4f);
        confirm("Turn this compartment on?");
        waitFor(() -> mBox.get("on2").equals("1") && plus2.isEnabled());

        // A one-compartment box: a tap asks nothing.
        mBox.set("compartments=1", "on1=1");
        waitFor(() -> picture.getBoxType() == CoolBoxView.SINGLE_COMPARTMENT_TYPE && picture.isEnabled());
        tap(picture, picture.getWidth() / 4f);
        tap(picture, picture.getWidth() * 3 / 4f);
        // Gives a dialog time to appear; none may be showing, and on1 stays 1.
        AppTestSupport.run(300);
        assertNull(confirmDialog());
        assertEquals("1", mBox.get("on1"));
    }

    @Test
    public void openDoorsOpenTheirLeads() {
        start();
        CoolBoxView picture = mScreen.findViewById(R.id.compartments_iv);
        // No door is open at start.
        assertEquals(CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE, picture.getOpenDoorCompartment());

        // door1 maps to the left lead and door2 to the right lead; with both doors open the
        // picture shows BOTH.
        mBox.set("door1=1");
        waitFor(() -> picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_LEFT);
        mBox.set("door1=0", "door2=1");
        waitFor(() -> picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_RIGHT);
        mBox.set("door1=1");
        waitFor(() -> picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_BOTH);

        // A one-compartment box has one lead: its door opens the whole box.
        mBox.set("compartments=1", "door1=0");
        waitFor(() -> picture.getBoxType() == CoolBoxView.SINGLE_COMPARTMENT_TYPE
                && picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE);
        mBox.set("door1=1");
        waitFor(() -> picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_BOTH);
        mBox.set("door1=0");
        waitFor(() -> picture.getOpenDoorCompartment() == CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE);
    }

    /** Starts the box and the app, counts the polls the screen gets and waits for two. */
    private void start(String... box) {
        try {
            mBox = AppTestSupport.startBox(box);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        mController = Robolectric.buildActivity(AppMainActivity.class).setup();
        mScreen = mController.get().getWindow().getDecorView();
        // The observer is registered after setup, so polls before it are not counted.
        EventManager events = RoboGuice.getInjector(mController.get().getApplication())
                .getInstance(Key.get(EventManager.class, Names.named("GlobalEventManager")));
        events.registerObserver(OnNewCfxInfo.class, (EventListener<OnNewCfxInfo>) event -> mPolls++);
        // Two counted polls make sure the screen shows box data before a test acts.
        waitFor(() -> mPolls >= 2);
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(AppTestSupport.runUntil(condition, TIMEOUT));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event came from obtain's pool and is recycled once dispatched.
        event.recycle();
    }

    private static void tap(View view, float x) {
        touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, x, view.getHeight() / 2f);
        // Lets posted work, such as a confirmation dialog, run before the caller looks for it.
        AppTestSupport.run(100);
    }

    /** The app's own question (an AndroidX AlertDialog) that is showing, if any. */
    private static AlertDialog confirmDialog() {
        // Scans every dialog shown so far and returns the first one still showing, so dismissed
        // questions are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) return (AlertDialog) dialog;
        }
        return null;
    }

    private static void confirm(String question) {
        AlertDialog dialog = confirmDialog();
        assertNotNull(dialog);
        // The question must match the dialog's message view exactly.
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short run after yes lets the dialog dismiss, and it must not stay open.
        AppTestSupport.run(100);
        assertFalse(dialog.isShowing());
    }
}
