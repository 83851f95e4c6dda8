/*
 * Shows an alert dialog with the current errors whenever an AlarmEvent reaches the global event
 * manager, but only if alarms are enabled in the shared preferences for that event's context.
 * Nothing is shown until start registers the listener.
 */
package com.valvifen.alberio.cfx.alarm;

import android.app.AlertDialog;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.event.AlarmEvent;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;

import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class AlarmViews {

    @Inject
    @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;

    @Inject
    CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;

    private EventListener mAlarmListener = new EventListener<AlarmEvent>() {
        @Override
        public void onEvent(AlarmEvent event) {
            // The preference is read on every event, so turning alarms on or off takes effect at
            // the next event without registering again.
            if (mCfxSharedPreferencesHelperUniveral.isAlarmsEnabled(event.getContext()))
                showAlertDialog(event);
        }
    };

    public void start() {
        mGlobalEventManager.registerObserver(AlarmEvent.class, mAlarmListener);
    }

    private void showAlertDialog(AlarmEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(event.getContext());

        // The message is just the error list's own toString form, not a formatted text.
        String msg = event.getErrors().toString();

        builder.setMessage(msg);

        builder.setPositiveButton(R.string.ok, null);

        builder.create().show();
    }

}
