/*
 * Turns device error codes into alarm events. While registered, each OnNewCfxInfo on the global
 * event manager replaces the stored error list with that refrigerator's codes. It then fires an
 * AlarmEvent carrying the list and the incoming event's context. The listener is added on an
 * OnStartEvent and removed on an OnStopEvent, and the last list stays readable through
 * getCurrentErrorCodes.
 */
package com.valvifen.alberio.cfx.alarm;

import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.event.AlarmEvent;
import com.valvifen.alberio.cfx.event.OnNewCfxInfo;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.event.Observes;

public class AlarmHandler {

    @Inject
    @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;

    private List<CfxComInterface.CFXError> mCurrentErrorCodes = new ArrayList<CfxComInterface.CFXError>();

    private EventListener mCfxInfoListener = new EventListener<OnNewCfxInfo>() {
        @Override
        public void onEvent(OnNewCfxInfo event) {

            // The list is replaced, not merged, so it holds only the newest reading; an AlarmEvent
            // is fired even when the list is empty.
            mCurrentErrorCodes = event.getRefrigerator().getErrorCodes();

            Log.d("AlarmHandler CODES: ", "Errors: " + mCurrentErrorCodes);

            mGlobalEventManager.fire(new AlarmEvent(mCurrentErrorCodes, event.getContext()));
        }
    };

    /**
     * Both lifecycle observers must register and unregister the same listener instance, which is
     * why it is kept in a field.
     */
    public void startListen(@Observes OnStartEvent e) {
        mGlobalEventManager.registerObserver(OnNewCfxInfo.class, mCfxInfoListener);
    }

    public void stopListen(@Observes OnStopEvent e) {
        mGlobalEventManager.unregisterObserver(OnNewCfxInfo.class, mCfxInfoListener);
    }
    
    public List<CfxComInterface.CFXError> getCurrentErrorCodes(){
    	return mCurrentErrorCodes;
    }


}
