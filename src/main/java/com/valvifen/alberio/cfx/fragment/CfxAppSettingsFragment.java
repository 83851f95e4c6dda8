/*
 * Shows the app settings. An alarms switch is stored through the shared-preferences helper, and a
 * list holds three sample devices built in code that all share one RefrigeratorTemp. Tapping a
 * device reads the name shown in its row and opens CfxBoxSettingsActivity with that name in the
 * "Device_name" extra. The tap handler builds a SelectedBoxClickListener and calls it directly.
 */
package com.valvifen.alberio.cfx.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.CfxBoxSettingsActivity;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.adapters.Simple_device_adapter;
import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.data.Compartment;
import com.valvifen.alberio.cfx.data.DeviceTemp;
import com.valvifen.alberio.cfx.data.RefrigeratorTemp;
import com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

@SuppressWarnings({ "ResourceType", "unused" })
public class CfxAppSettingsFragment extends RoboFragment {

	@Inject
	private CfxSharedPreferencesHelper_univeral mCfxSharedPreferencesHelperUniveral;

	ListView listview;

	// Writes each change of the switch straight to the preferences.
	private CompoundButton.OnCheckedChangeListener mAlarmsCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mCfxSharedPreferencesHelperUniveral.enableAlarms(getContext(), isChecked);
		}
	};

	View.OnClickListener mAddBoxClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cfx_app_settings, container, false);
		CompoundButton alarmsSwitch = (CompoundButton) rootView.findViewById(R.id.alarms_switch);
		// The stored state is set before the listener is attached, so showing it does not write it
		// back.
		alarmsSwitch.setChecked(mCfxSharedPreferencesHelperUniveral.isAlarmsEnabled(getContext()));
		alarmsSwitch.setOnCheckedChangeListener(mAlarmsCheckListener);
		
		List<DeviceTemp> devicesInTheSystem = new ArrayList<>();
		ArrayList<CfxComInterface.CFXError> abs_Er =  new ArrayList<CfxComInterface.CFXError>();
		abs_Er.add(CfxComInterface.CFXError.ABS_ERROR);
		
		// A single RefrigeratorTemp is shared by all three entries. Its one-element Compartment
		// array holds a null entry.
		RefrigeratorTemp CFX1_test =new RefrigeratorTemp(true,true,Constants.TemperatureUnit.Celsius, Constants.BatteryProtectionMode.Medium, new Compartment[1],abs_Er );
		
		DeviceTemp CFX_name_1 =new DeviceTemp("CFX1","wireless","power_supply_type", CFX1_test) ;
		DeviceTemp CFX_name_2 =new DeviceTemp("CFX2","wireless","power_supply_type", CFX1_test) ;
		DeviceTemp CFX_name_3 =new DeviceTemp("CFX3","wireless","power_supply_type", CFX1_test) ;

		devicesInTheSystem.add(CFX_name_1);
		devicesInTheSystem.add(CFX_name_2);
		devicesInTheSystem.add(CFX_name_3);
		
		FragmentActivity context = getActivity();

		listview= (ListView) rootView.findViewById(R.id.listview_settings_devices);

		listview.setAdapter(new Simple_device_adapter(context,devicesInTheSystem));
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				// The name comes from the tapped row's text view, not from the list by position.
				TextView textView= (TextView) view.findViewById(R.id.device_name);
				String device_name= textView.getText().toString();
				
				Log.i("call", "this is the deviceTemp name"+ device_name);
				new SelectedBoxClickListener(device_name).onClick(view);
			}
		});

		String[] languageNames = getResources().getStringArray(R.array.language_names);

		return rootView;
	}

    /**
     * Reloads the settings title text.
     */
    private void reloadTexts() {
        View view = getView();
        TextView textView = (TextView) view.findViewById(R.id.settings_title);
        textView.setText(R.string.settings_title);
    }

    // Carries one device name and opens CfxBoxSettingsActivity with it in the "Device_name" extra.
    class SelectedBoxClickListener implements View.OnClickListener{
    	String device_name;
    	
    	  public SelectedBoxClickListener(String name){
    		  this.device_name=name;
    	  }
    
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(getContext(), CfxBoxSettingsActivity.class);
			Log.i("textview1", "Calling the listener");

			Log.i("call", "this is the device name"+ device_name);

			intent.putExtra("Device_name", device_name);
			startActivity(intent);
			
		}
    }
}
