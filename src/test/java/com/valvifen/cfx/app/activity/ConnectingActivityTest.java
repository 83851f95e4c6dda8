/*
 * Plays out a box that goes silent and comes back. AppMainActivity waits for its first polled
 * values; when the box goes silent, it starts ConnectingActivity and finishes. ConnectingActivity,
 * built from that intent, stays while the box is silent and starts AppMainActivity once the box
 * answers. The second case points the app at a port where nothing listens, so ConnectingActivity
 * must keep showing its message.
 */
package com.valvifen.cfx.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valvifen.cfx.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import standin.CfxBoxStandIn;

/**
 * A box that stops answering sends the user from the box control screen to
 * ConnectingActivity, which returns to the main screen once the box answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectingActivityTest {

    @Test
    public void lostBoxGoesToConnectingAndBack() throws Exception {
        CfxBoxStandIn box = AppTestSupport.startBox();
        try {
            ActivityController<AppMainActivity> main = Robolectric.buildActivity(AppMainActivity.class).setup();
            // The voltage text shows that polling has reached the box before it goes silent.
            assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.shownTexts(main.get().getWindow().getDecorView())
                    .contains("DC 12.6V"), 10000));

            // answer=0 makes the box stop answering requests.
            box.set("answer=0");
            // A one-element array lets the lambda hand the intent out, since captured locals must
            // be effectively final.
            Intent[] next = new Intent[1];
            assertTrue(AppTestSupport.runUntil(() -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 10000));
            assertEquals(ConnectingActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(main.get().isFinishing());
            // Runs the rest of the finished activity's lifecycle, as the system would, before the
            // next screen is built.
            main.pause().stop().destroy();

            ActivityController<ConnectingActivity> connecting = Robolectric.buildActivity(ConnectingActivity.class, next[0]).setup();
            // Two and a half seconds of silence must not make ConnectingActivity move on.
            AppTestSupport.run(2500);
            assertNull(shadowOf(connecting.get()).getNextStartedActivity());
            assertFalse(connecting.get().isFinishing());

            box.set("answer=1");
            assertTrue(AppTestSupport.runUntil(() -> (next[0] = shadowOf(connecting.get()).getNextStartedActivity()) != null, 10000));
            assertEquals(AppMainActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(connecting.get().isFinishing());
        } finally {
            box.close();
        }
    }

    @Test
    public void noBoxStaysOnConnectingScreen() throws Exception {
        int closedPort;
        // Opening and closing a server socket yields a local port with no listener, so connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // These are the same properties startBox sets, here aimed at the closed port.
        System.setProperty("cfx.box.host", "127.0.0.1");
        System.setProperty("cfx.box.port", String.valueOf(closedPort));

        ActivityController<ConnectingActivity> connecting = Robolectric.buildActivity(ConnectingActivity.class).setup();
        AppTestSupport.run(3000);
        assertNull(shadowOf(connecting.get()).getNextStartedActivity());
        assertFalse(connecting.get().isFinishing());
        assertTrue(AppTestSupport.shownTexts(connecting.get().getWindow().getDecorView()).contains("Connecting to the box"));
        // Ends the activity's lifecycle at the end of the case.
        connecting.pause().stop().destroy();
    }
}
