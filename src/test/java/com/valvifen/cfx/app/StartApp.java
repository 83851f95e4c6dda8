/*
 * Boots the app under Robolectric against a CfxBoxStandIn and records what the screen shows. start
 * builds the chosen activity and advances the main looper in real time. It then follows up to
 * three activities that each one starts, calling print for each. print writes the visible texts to
 * standard output and draws the window into a PNG. findActivity resolves the activity name through
 * the package manager. The box starts first because startBox sets the host and port properties the
 * app is pointed at.
 */
package com.valvifen.cfx.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.CfxBoxStandIn;

/**
 * The app's start, not a test (the test command does not run it; see README): starts the box
 * stand-in, then the app under Robolectric pointed at it, opens an activity of the manifest, lets
 * it run, prints the texts on the screen and saves a screenshot under target/.
 * Properties: app.activity (simple name, default the launcher), app.seconds (default 3),
 * box (the stand-in's settings, space separated).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty property maps to no settings, because splitting an empty string on whitespace
        // would give one empty setting.
        String settings = System.getProperty("box", "").trim();
        CfxBoxStandIn box = AppTestSupport.startBox(settings.isEmpty() ? new String[0] : settings.split("\\s+"));
        System.out.println("box stand-in on 127.0.0.1:" + box.getPort() + " " + settings);

        Class<? extends Activity> activityClass = findActivity(System.getProperty("app.activity", ""));
        Activity activity = Robolectric.buildActivity(activityClass, new Intent()).setup().get();
        // Integer.getInteger reads app.seconds as a system property; with the default 3, the
        // looper runs for 3000 ms.
        AppTestSupport.run(1000L * Integer.getInteger("app.seconds", 3));

        // The activity may have started another one, for example the connecting screen: follow it.
        Intent next;
        // Each getNextStartedActivity call takes the pending intent off the queue. The loop stops
        // after three hops, when nothing was started, or when the intent names no component to
        // build.
        for (int hops = 0; hops < 3 && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && next.getComponent() != null; hops++) {
            print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
            System.out.println("started: " + next.getComponent().getClassName());
            // The new activity is built with the intent that started it, so its extras reach it.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTestSupport.run(1000L * Integer.getInteger("app.seconds", 3));
        }
        print(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        // Only the most recent dialog is looked at, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
        }
        box.close();
    }

    private static void print(String name, View root) throws Exception {
        System.out.println("---- " + name + " shows:\n" + AppTestSupport.shownTexts(root) + "----");
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1 by 1 image. At w360dp-h640dp and xhdpi (2 px per dp), the screen is 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and screens with the same name overwrite
        // each other's file.
        File file = new File("target/screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> findActivity(String simpleName) throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        if (simpleName.isEmpty()) {
            // With no name given, the activity behind the package's launch intent is used.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            return (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        }
        // GET_ACTIVITIES makes getPackageInfo fill the activities array.
        for (ActivityInfo info : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Matching on a dot plus the simple name means ConnectingActivity matches
            // com.valvifen.cfx.app.activity.ConnectingActivity, while Activity alone does not
            // match AppMainActivity. The first match wins.
            if (info.name.endsWith("." + simpleName)) {
                return (Class<? extends Activity>) Class.forName(info.name);
            }
        }
        throw new IllegalArgumentException("no activity " + simpleName + " in the manifest");
    }
}
