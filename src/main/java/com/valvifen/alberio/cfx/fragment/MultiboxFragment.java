/*
 * Lists the refrigerators held by the shared-preferences helper. On first creation it fills that
 * list from the devices loaded from the assets by CfxDevicesPersister. Tapping a row reads the
 * shown name and opens CFxBoxControlActivity with it in the "Device_name" extra. The box
 * connection is closed each time the fragment stops, and onAttach keeps the host as an
 * OnToggleConnectionListener when the host implements that interface.
 */
package com.valvifen.alberio.cfx.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.CFxBoxControlActivity;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.adapters.DevicesAdapter;
import com.valvifen.alberio.cfx.alarm.AlarmHandler;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.persistent.CfxDevicesPersister;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;

import java.io.IOException;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

/**
 * Displays the devices in the system.
 */
public class MultiboxFragment extends RoboFragment {

    private static final String TAG = BoxControlFragment.class.getName();

    private static final String COMPARTMENT = "compartment";

    private ListView listview;
    private List<Refrigerator> devicesInTheSystem;



    /**
     * Listener for when the system start to connect or disconnect.
     */
    public interface OnToggleConnectionListener {
        void onConnect();
        void onDisconnect();
    }

    @Inject
    @Named("GlobalEventManager")
    private EventManager mGlobalEventManager;

    @Inject
    private AlarmHandler mAlarmHandler;

    @Inject
    private Handler mServiceHandler;

    /** The Communication interface, serves the communication between the client and server.
     */
    @Inject
    private ICfxCommunication mCfxCommunication;

    @Inject
    private CfxSharedPreferencesHelper_univeral mSharedPreferencesHelper;

    @Inject
    private CfxPoller mCfxPoller;

    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null.
     */
    private OnToggleConnectionListener mOnToggleConnectionListener;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is static, so the boxes of devices.json are handed on only once per process.
        if (mSharedPreferencesHelper.getDevicesInTheSystem().isEmpty()) {
            // Adds each device loaded from the assets to the helper, which receives the context
            // with each device.
            for (Refrigerator found : new CfxDevicesPersister(getContext().getAssets()).createDevices()) {
                mSharedPreferencesHelper.add_devicesInTheSystem(getContext(), found);
            }
        }
        // Read after seeding, so the adapter sees the loaded devices even on the first creation.
        devicesInTheSystem =mSharedPreferencesHelper.getDevicesInTheSystem();

        View rootView = inflater.inflate(R.layout.fragment_multiple_device, container, false);
        Context context = getActivity();

        listview= (ListView) rootView.findViewById(R.id.devices_listview);

        listview.setAdapter(new DevicesAdapter(context,devicesInTheSystem));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The name comes from the tapped row's text view, not from the list by position.
                TextView textView= (TextView) view.findViewById(R.id.device_name);
                String device_name= textView.getText().toString();

                new SelectedBoxClickListener(device_name).onClick(view);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * When this fragment stops, the connection is closed.
     */
    @Override
    public void onStop() {
        // Runs on every stop, including when CFxBoxControlActivity covers this screen. An
        // IOException from disconnect is only logged.
        super.onStop();

        try {
            mCfxCommunication.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is accepted and leaves the field unset.
        if (context instanceof OnToggleConnectionListener) {
            mOnToggleConnectionListener = (OnToggleConnectionListener) context;
        }
    }


    /**
     * Carries one device name and opens CFxBoxControlActivity with it in the "Device_name" extra.
     */
    class SelectedBoxClickListener implements View.OnClickListener{
        String device_name;

        public SelectedBoxClickListener(String name){
            this.device_name=name;
        }

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getContext(), CFxBoxControlActivity.class);

            intent.putExtra("Device_name", device_name);
            startActivity(intent);

        }
    }
}
