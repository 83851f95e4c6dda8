/*
 * Polls the refrigerator over and over and broadcasts each reading. startPolling launches a
 * FetchCfxData task that connects if needed and reads a full Refrigerator off the main thread. Its
 * onPostExecute checks temperature alarms and fires OnNewCfxInfo on success, or fires
 * LostConnectionEvent once when a connected poller gets no result. It then schedules the next task
 * on the handler after POLLING_DELAY_MILLIS. mFetchData being non-null marks polling as active,
 * and stopPolling clears it along with pending callbacks to end the chain.
 */
package com.valvifen.alberio.cfx.communication;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.data.Compartment;
import com.valvifen.alberio.cfx.data.Door;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.event.LostConnectionEvent;
import com.valvifen.alberio.cfx.event.OnNewCfxInfo;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;

@Singleton
public class CfxPoller {
    /**
     * Pause between the end of one poll and the start of the next, not a fixed period, because
     * each task is scheduled only after the previous one finishes.
     */
    public static final int POLLING_DELAY_MILLIS = 500;

    /**
     * The running or most recently scheduled fetch task; null means polling is stopped, which
     * isPolling relies on.
     */
    private AsyncTask<Void, Void, Refrigerator> mFetchData;
    @Inject
    private Handler mServiceHandler;

    @Inject
    private ICfxCommunication mCfxCommunication;

    @Inject
    @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;

    /**
     * Last non-null reading, written on the background thread and returned by
     * getLatestRefrigeratorInfo.
     */
    private Refrigerator mRefrigerator;

    /**
     * True after a successful reading; it lets LostConnectionEvent fire only on the change from
     * connected to not connected.
     */
    private boolean mConnected;

    public synchronized void startPolling(Context context) {
        if (!isPolling()) {
            // A call while polling is already active is ignored, so only one fetch chain runs at a
            // time.
            mFetchData = new FetchCfxData(context).execute();
        }
    }

    public synchronized void stopPolling() {
        if (isPolling()) {
            if (mServiceHandler != null) {
                // Dropping all handler callbacks removes a pending next poll; otherwise that
                // runnable would assign a new task and restart polling.
                mServiceHandler.removeCallbacksAndMessages(null);
            }

            // cancel(true) may interrupt the running read; a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so it schedules no follow-up.
            mFetchData.cancel(true);
            mFetchData = null;
        }
    }

    private boolean isPolling() {
        return mFetchData != null;
    }

    /**
     * Reads every value from the device and builds one Refrigerator. If any read throws
     * CfxProtocolException, it returns null; the exception is logged and not rethrown. An
     * IOException is logged and rethrown, so the caller can disconnect.
     */
    public Refrigerator getRefrigeratorInfo() throws IOException, CfxProtocolException {
        Refrigerator refrigerator = null;

        List<Compartment> compartments = new ArrayList<>();
        try {
            // Any nonzero value counts as on. When the unit is off, every compartment is reported
            // off and isCompartmentOn is not even queried, because the && short-circuits.
            boolean refrigeratorOn = mCfxCommunication.isRefrigeratorOn() != 0;

            // The loop condition reads the compartment count from the device again on each pass.
            for (int compNumber = 0; compNumber < mCfxCommunication.getCompartmentCount(); compNumber++) {
                // The device numbers its compartments starting with 1
                boolean compartmentOn = refrigeratorOn && mCfxCommunication.isCompartmentOn(compNumber + 1);
                boolean isDoorOpen = mCfxCommunication.isDoorOpen(compNumber + 1);
                boolean doorAlarm = mCfxCommunication.isDoorAlarming(compNumber + 1);

                Door door = new Door(isDoorOpen ? 1 : 0, doorAlarm ? 1 : 0);

                Compartment compartmentInfo = new Compartment(compartmentOn ? 1 : 0,
                        0, mCfxCommunication.getTempOfCompartment(compNumber + 1), mCfxCommunication.getSetTempOfCompartment(compNumber + 1), null, null, door);
                compartments.add(compartmentInfo);
            }

            // The on state is read from the device again here and stored as the raw int rather
            // than the boolean used above.
            refrigerator = new Refrigerator(compartments, mCfxCommunication.isRefrigeratorOn(),
                    mCfxCommunication.isAcAvailable() ? 1 : 0, mCfxCommunication.getBatteryProtectionMode(),
                    mCfxCommunication.getTempUnit(), 0, mCfxCommunication.getDcVoltage());

            // checkAlarm may later add temperature alarm codes to this reading through
            // getErrorCodes.
            refrigerator.setErrorCodes(mCfxCommunication.getErrorCodes());

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (CfxProtocolException e) {
            e.printStackTrace();
        }

        return refrigerator;
    }

    public Refrigerator getLatestRefrigeratorInfo() {
        return mRefrigerator;
    }

    /**
     * One poll cycle. Each run schedules its successor in onPostExecute, so the chain continues
     * until stopPolling.
     */
    class FetchCfxData extends AsyncTask<Void, Void, Refrigerator> {

        private final Context mContext;

        public FetchCfxData(Context context) {
            mContext = context;
        }

        @Override
        protected Refrigerator doInBackground(Void... params) {
            // Without a communication object the task returns null, which onPostExecute treats
            // like a failed read.
            if (mCfxCommunication == null) {
                return null;
            }

            Refrigerator refrigerator = null;

            try {
                // Connects lazily, so a dropped link is retried on the next cycle.
                if (!mCfxCommunication.isConnected()) {
                    mCfxCommunication.connect();
                }

                refrigerator = getRefrigeratorInfo();

                if (refrigerator != null) {
                    // A failed read keeps the previous reading as the latest one.
                    mRefrigerator = refrigerator;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // After an I/O failure the connection is torn down, so the next cycle's connect
                // builds a new one.
                try {
                    mCfxCommunication.disconnect();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (CfxProtocolException e) {
                e.printStackTrace();
            }

            return refrigerator;
        }

        @Override
        protected void onPostExecute(final Refrigerator refrigerator) {
            // Locks the poller so this step cannot interleave with startPolling or stopPolling.
            synchronized (CfxPoller.this) {
                // If polling stopped in the meantime, the result is dropped and nothing new is
                // scheduled.
                if (!isPolling()) {
                    return;
                }

                if (refrigerator != null) {
                    mConnected = true;

                    checkAlarm(refrigerator);
                    mGlobalEventManager.fire(new OnNewCfxInfo(mContext, refrigerator));
                } else {
                    // A null reading while connected fires LostConnectionEvent once; later null
                    // readings only keep mConnected false.
                    if (mConnected) {
                        Log.d("Event", "Lost connection");
                        mGlobalEventManager.fire(new LostConnectionEvent(mContext));
                    }
                    mConnected = false;
                }


                // Created here if not injected; onPostExecute runs on the main thread, so the
                // handler and its delayed runnables use that thread.
                if (mServiceHandler == null) {
                    mServiceHandler = new Handler();
                }

                mServiceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable takes no lock and does not check isPolling, so stopping
                        // depends on removing it from the handler.
                        mFetchData = new FetchCfxData(mContext).execute();
                    }
                }, POLLING_DELAY_MILLIS);
            }
        }
        /**
         * Adds temperature alarm codes to the reading, based on box settings saved per Wi-Fi
         * network. It returns early when no settings exist or the alarm type is None. Each
         * compartment alarm keeps a target and a bounds operator. The first time the actual
         * temperature breaks the operator's bound, the alarm is armed and the operator moves to
         * its next state. A later breach while armed adds the error code. Changed settings are
         * saved once at the end.
         */
        private void checkAlarm(Refrigerator refrigerator) {
            if (refrigerator == null || refrigerator.getCompartments().size() <= 0 || mContext == null) {
                return;
            }

            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (wifiManager == null ? null : wifiManager.getConnectionInfo());
            // The SSID is the key for the box settings, so each network keeps its own alarm state;
            // with no Wi-Fi info the lookup uses an empty name.
            String networkname = (wifiInfo == null ? "" : wifiInfo.getSSID());

            CfxBoxSettingsItem item = CfxSettingsPersister.getBoxSettings(mContext, networkname);

            if (item == null || item.getAlarmType() == CfxBoxSettingsItem.AlarmType.None) {
                return;
            }

            List<Compartment> compartments = refrigerator.getCompartments();

            boolean shouldSaveBoxSettings = false;

            // A change of temperature unit discards every compartment alarm, so that they are
            // rebuilt below from the current reading in the new unit.
            if (refrigerator.getTemperatureUnit() != item.getTemperatureUnit()) {
                item.setTemperatureUnit(refrigerator.getTemperatureUnit());
                item.setCompartmentAlarms(new CfxBoxSettingsItem.CompartmentAlarmInfo[0]);
                shouldSaveBoxSettings = true;
            }

            // Alarm entries are built from the current reading, one per compartment whose actual
            // temperature is above -45. Compartment numbers are 1-based, so list index 0 becomes
            // compartment 1.
            if (item.getCompartmentAlarms().length == 0) {
                List<CfxBoxSettingsItem.CompartmentAlarmInfo> compartmentAlarms = new ArrayList<CfxBoxSettingsItem.CompartmentAlarmInfo>();

                for (int compartmentCounter = 0; compartmentCounter < compartments.size(); compartmentCounter++) {
                    Compartment compartment = compartments.get(compartmentCounter);
                    if (compartment != null && compartment.getActualTemperature() > -45) {
                        compartmentAlarms.add(new CfxBoxSettingsItem.CompartmentAlarmInfo(
                                compartmentCounter + 1,
                                compartment.getActualTemperature(),
                                compartment.getTargetTemperature()));
                    }
                }

                // If no compartment qualifies, the alarms stay empty and the build is tried again
                // on the next poll.
                if (compartmentAlarms.size() > 0) {
                    shouldSaveBoxSettings = true;
                    CfxBoxSettingsItem.CompartmentAlarmInfo[] compartmentAlarmInfos = new CfxBoxSettingsItem.CompartmentAlarmInfo[compartmentAlarms.size()];
                    compartmentAlarms.toArray(compartmentAlarmInfos);
                    item.setCompartmentAlarms(compartmentAlarmInfos);
                }
            }

            for (CfxBoxSettingsItem.CompartmentAlarmInfo compartmentAlarm : item.getCompartmentAlarms()) {
                // Entries whose number exceeds the current compartment count are skipped. For
                // example, compartment 2 needs at least two compartments and is read at index 1.
                if (compartments.size() >= compartmentAlarm.getCompartmentNumber()) {
                    final Compartment compartment = compartments.get(compartmentAlarm.getCompartmentNumber() - 1);

                    if (compartment != null) {
                        // A new target resets the entry: the baseline temperature is recorded
                        // again, the alarm is disarmed and the operator goes back to In.
                        if (compartmentAlarm.getTargetTemperature() != compartment.getTargetTemperature()) {
                            shouldSaveBoxSettings = true;
                            compartmentAlarm.setTargetTemperature(compartment.getTargetTemperature());
                            compartmentAlarm.setInitialActualTemperature(compartment.getActualTemperature());
                            compartmentAlarm.setShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(false);
                            compartmentAlarm.setOperator(CfxBoxSettingsItem.CompartmentAlarmInfo.TargetTemperatureBoundsOperator.In);
                        }

                        // The operator decides what counts as out of bounds for this actual and
                        // target pair under the box's alarm type.
                        boolean outOfTargetBounds = compartmentAlarm.getOperator().check(compartment.getActualTemperature(), compartment.getTargetTemperature(), item.getAlarmType());

                        if (outOfTargetBounds) {
                            // Armed: add the alarm code. Compartments 1 and 2 have their own
                            // codes, and any other number uses a shared one.
                            if (compartmentAlarm.isShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds()) {
                                CfxComInterface.CFXError error = null;

                                if (compartmentAlarm.getCompartmentNumber() == 1) {
                                    error = CfxComInterface.CFXError.TEMPERATURE_ALARM_1_ERROR;
                                } else if (compartmentAlarm.getCompartmentNumber() == 2) {
                                    error = CfxComInterface.CFXError.TEMPERATURE_ALARM_2_ERROR;
                                } else {
                                    error = CfxComInterface.CFXError.TEMPERATURE_ALARM_ERROR;
                                }

                                refrigerator.getErrorCodes().add(error);
                                Log.i("CFX_TEMPERATURE_ALARM", ("Actual: " + compartment.getActualTemperature() + ", Target: " + compartment.getTargetTemperature()));
                            } else {
                                // Not armed yet: arm it and advance the operator, so the first
                                // breach only changes state and the next breach raises the alarm.
                                compartmentAlarm.setShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(true);
                                compartmentAlarm.setOperator(compartmentAlarm.getOperator().next());
                                shouldSaveBoxSettings = true;
                            }
                        }
                    }
                }
            }

            // Settings are written only when something changed, not on every poll.
            if (shouldSaveBoxSettings) {
                CfxSettingsPersister.setBoxSettings(mContext, item);
            }
        }
    }
}
