/*
 * An activity that turns an error string from the launching intent into readable text. It splits
 * the string on ']' and, for each piece, appends one localised message for every known error code
 * that the piece contains. Its fields are filled by RoboGuice using the names listed in
 * AnnotationDatabaseImpl.
 */
package com.valvifen.alberio.cfx;

import android.os.Bundle;
import android.widget.TextView;

import com.alberio.dometicui.AlberioSeekBar;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.alarm.AlarmHandler;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.fragment.BoxControlFragment;
import com.valvifen.alberio.cfx.tcp.CfxComInterface.CFXError;

import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.event.EventManager;

public class ErrorDetailsFragment extends RoboActivity {

    @Inject
    private CfxPoller mCfxPoller;
    @Inject
    private ICfxCommunication mCfxCommunication;
    @Inject
    private AlarmHandler mAlarmHandler;
    @Inject
    @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;
    private List<Refrigerator> mDevicesInTheSystem;
    private BoxControlFragment.OnToggleConnectionListener mOnToggleConnectionListener;
    private boolean mIsCoolerOn;

    private AlberioSeekBar mCompartmentSeekBar1;
    private AlberioSeekBar mCompartmentSeekBar2;
    private Refrigerator mRefrigerator;

    /**
     *  Get list of errors and display them on this screen. Errors are separated by "]", so split.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_error_details);

        TextView error_text = findViewById(R.id.error_list);
        // getExtras() and the errors value are used without a null check. The launcher must
        // therefore always supply the errors extra, or a NullPointerException follows.
        String errorString = getIntent().getExtras().getString("errors");

        // split takes a regex, and a lone ']' matches the literal bracket. For example, "A]B]"
        // gives the pieces "A" and "B", because split drops trailing empty strings.
        for (String error : errorString.split("]")) {
            // Each check uses contains on the enum constant's toString. One piece can therefore
            // append several messages, and a code that appears in two pieces appends its message
            // twice. No separator is added between messages here.
            if (error.contains(CFXError.ABS_ERROR.toString())) {
                error_text.append(getResources().getString(R.string.error_text_abs));
            }
            if (error.contains(CFXError.COMPRESSOR_FAULTY.toString())) {
                error_text.append(getResources().getString(R.string.error_text_compressor_faulty));
            }
            if (error.contains(CFXError.THERMOSTAT_FAULTY.toString())) {
                error_text.append(getResources().getString(R.string.error_text_thermostat_faulty));
            }
            if (error.contains(CFXError.COMPRESSOR_WORKED_FOR_ONE_CYCLE.toString())) {
                error_text.append(getResources().getString(R.string.error_text_compressor_worked_for_one_cycle));
            }
            if (error.contains(CFXError.DOOR_OPEN_OVER_3_MIN.toString())) {
                error_text.append(getResources().getString(R.string.error_text_door_open_3_minutes));
            }
            if (error.contains(CFXError.TEMPERATURE_ALARM_ERROR.toString())) {
                error_text.append(getResources().getString(R.string.error_temperature_alarm));
            }
            if (error.contains(CFXError.SOLENOID_VALVE_FAULTY.toString())) {
                error_text.append(getResources().getString(R.string.error_solenoid_faulty));
            }
        }
    }

    /**
     * onStart and onStop only hand on to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
