package com.valvifen.cfx.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CfxBoxStandIn;

/**
 * Shared by the tests and the start runner: the box stand-in on loopback, and a clock that lets
 * the paused main looper and the real background threads (AsyncTask, sockets) run together.
 */
public final class AppTestSupport {

    private static final long STEP_MILLIS = 25;

    private AppTestSupport() {
    }

    /** Starts the box stand-in on a free loopback port and points the app at it. */
    public static CfxBoxStandIn startBox(String... settings) throws IOException {
        CfxBoxStandIn box = new CfxBoxStandIn(0, settings);
        System.setProperty("cfx.box.host", "127.0.0.1");
        System.setProperty("cfx.box.port", String.valueOf(box.getPort()));
        return box;
    }

    /** Runs the main looper for about the given time, in step with real time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long waited = 0; waited < timeoutMillis; waited += STEP_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The texts of the shown text views below root, one a line. */
    public static String shownTexts(View root) {
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
