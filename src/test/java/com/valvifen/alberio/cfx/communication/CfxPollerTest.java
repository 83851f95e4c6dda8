package com.valvifen.alberio.cfx.communication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valvifen.alberio.cfx.event.OnNewCfxInfo;
import com.valvifen.cfx.app.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.RoboGuice;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import standin.CfxBoxStandIn;

/** The poll loop of the app's CfxPoller against the box stand-in: stop and restart, a broken read. */
@RunWith(RobolectricTestRunner.class)
public class CfxPollerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Injector mInjector = RoboGuice.getInjector(mContext);
    private final CfxPoller mPoller = mInjector.getInstance(CfxPoller.class);
    private CfxBoxStandIn mBox;

    @After
    public void stop() {
        mPoller.stopPolling();
        mBox.close();
    }

    @Test
    public void restartRightAfterStopKeepsOnePollLoop() throws Exception {
        mBox = AppTestSupport.startBox();
        AtomicInteger updates = new AtomicInteger();
        mInjector.getInstance(Key.get(EventManager.class, Names.named("GlobalEventManager")))
                .registerObserver(OnNewCfxInfo.class, (EventListener<OnNewCfxInfo>) event -> updates.incrementAndGet());
        mPoller.startPolling(mContext);
        assertTrue(AppTestSupport.runUntil(() -> updates.get() > 0, 10000));

        // The next fetch is scheduled now; a restart must not add a second loop beside it.
        mPoller.stopPolling();
        mPoller.startPolling(mContext);
        updates.set(0);
        AppTestSupport.run(3000);
        // One loop fetches at once and then at most every 500 ms.
        assertTrue(updates.get() + " updates", updates.get() <= 7);
    }

    @Test
    public void snapshotOnABrokenConnectionThrowsForTheCallerToDisconnect() throws Exception {
        mBox = AppTestSupport.startBox();
        assertNotNull(mPoller.getRefrigeratorInfo());
        mBox.set("answer=0");
        try {
            mPoller.getRefrigeratorInfo();
            fail("a broken connection gave no IOException");
        } catch (IOException expected) {
            // The box closed the connection.
        }
    }
}
