/*
 * Shows the live state of a refrigerator and sends the user's commands to it. onStart starts the
 * poller and registers mCfxInfoListener. Each OnNewCfxInfo event then runs showRefrigeratorInfo
 * and then showErrors, and re-arms a 5000 ms timer that hands over to the host's connecting
 * activity if the events stop. The power dialog, the compartment dialog, the plus/minus buttons
 * and seek bar drags start AsyncTasks, which connect when needed and send one command. The shared
 * fields mIsCoolerOn, mTemperatureTracking and the skip counters keep polled values from
 * overwriting a change the user has just made. onStop reverses onStart and disconnects.
 */
package com.valvifen.alberio.cfx.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alberio.dometicseekbar.AlberioSeekBar;
import com.alberio.dometicseekbar.ScaleView;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.valvifen.alberio.cfx.CfxBoxSettingsActivity;
import com.valvifen.alberio.cfx.ErrorDetailsFragment;
import com.valvifen.alberio.cfx.IConnectableActivity;
import com.valvifen.alberio.cfx.R;
import com.valvifen.alberio.cfx.alarm.AlarmHandler;
import com.valvifen.alberio.cfx.communication.CfxPoller;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.cfx.constants.Constants;
import com.valvifen.alberio.cfx.data.Compartment;
import com.valvifen.alberio.cfx.data.Door;
import com.valvifen.alberio.cfx.data.Refrigerator;
import com.valvifen.alberio.cfx.event.OnNewCfxInfo;
import com.valvifen.alberio.cfx.persistent.CfxBoxSettingsItem;
import com.valvifen.alberio.cfx.persistent.CfxDevicesPersister;
import com.valvifen.alberio.cfx.persistent.CfxSettingsPersister;
import com.valvifen.alberio.cfx.tcp.CfxComInterface;
import com.valvifen.alberio.cfx.tcp.CfxComInterface.CFXError;
import com.valvifen.alberio.cfx.tcp.CfxProtocolException;
import com.valvifen.alberio.cfx.utils.CfxStringUtil;
import com.valvifen.alberio.cfx.views.CoolBoxView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public class BoxControlFragment extends RoboFragment {

	public static final int PICK_WIFI = 0;

	private static final String TAG = BoxControlFragment.class.getName();

	/**
	 * Delay before mConnectionLostRunnable fires, counted from onStart and again from each poll
	 * event, since showRefrigeratorInfo re-posts it every time.
	 */
	private static final int CONNECTION_LOST_TIMEOUT_MILLIS = 5000;

	/**
	 * Celsius limits passed to the seek bar and scale view. The Fahrenheit pair below replaces
	 * them when the refrigerator reports Fahrenheit.
	 */
	public static final int CELSIUS_RANGE_MIN = -22;
	public static final int CELSIUS_RANGE_MAX = 10;

	public static final int FAHRENHEIT_RANGE_MIN = -8;
	public static final int FAHRENHEIT_RANGE_MAX = 50;

	/**
	 * Polls left alone after tracking ends. Each poll decrements first, so with 3 the counter goes
	 * 3→2 (skipped), 2→1 (skipped), 1→0 (applied): the third poll after tracking updates the bar
	 * again.
	 */
	private static final int AFTER_USER_TRACKING_SKIPPED_UPDATES = 3;
	private boolean checkForTempDeviation = false;

	/////////// NOTIFICATION /////////////
	private List<CfxComInterface.CFXError> mCurrentErrors = new ArrayList<>();
	////////////////////////////////////////

	@Inject
	private ICfxCommunication mCfxCommunication;

	/**
	 * Started in onStart and stopped in onStop. showRefrigeratorInfo also reads its latest
	 * snapshot to fill the event's refrigerator.
	 */
	@Inject
	private CfxPoller mCfxPoller;

	/**
	 * Supplies the base list of error codes that showErrors edits on each poll.
	 */
	@Inject
	private AlarmHandler mAlarmHandler;

	/**
	 * Delivers OnNewCfxInfo to mCfxInfoListener only between onStart and onStop.
	 */
	@Inject
	@Named("GlobalEventManager")
	private EventManager mGlobalEventManager;

	/**
	 * Written by CreateNewFridgeTask, first on the UI thread in its constructor and later on a
	 * background thread. RefrigeratorOnOffTask and SetTemperatureTask read it, and
	 * SetTemperatureTask sends nothing while it is null.
	 */
	private Refrigerator mRefrigerator;
	/**
	 * Power state shown on the power button. It is read from polls only when
	 * mAfterPowerButtonPressedSkippedUpdates is 0 and is flipped locally when the user confirms.
	 * RefrigeratorOnOffTask sends this value.
	 */
	private boolean mIsCoolerOn;
	private AlberioSeekBar mCompartmentSeekBar1;
	private AlberioSeekBar mCompartmentSeekBar2;

	/**
	 * Set to 2 when the power change is confirmed. Each poll decrements it and clamps it at 0, so
	 * the first poll (2→1) keeps the local state and the second (1→0) reads the device again.
	 */
	private int mAfterPowerButtonPressedSkippedUpdates;
	/**
	 * Index 0 is compartment 1 and index 1 is compartment 2. An entry is true from a touch start
	 * or a plus/minus step until SetTemperatureTask has sent the value, and polls skip that
	 * compartment's seek bar meanwhile.
	 */
	private boolean[] mTemperatureTracking = new boolean[2];
	/**
	 * Per-compartment skip counters, reset to AFTER_USER_TRACKING_SKIPPED_UPDATES at each touch
	 * start or step.
	 */
	private int[] mAfterTemperatureTrackingSkippedUpdates = new int[2];
	private OnToggleConnectionListener mOnToggleConnectionListener;

	/**
	 * List of all refrigerators that exist in the system.
	 */
	private List<Refrigerator> mDevicesInTheSystem;

	/**
	 * Views are updated before errors, so showErrors works on the refrigerator after
	 * showRefrigeratorInfo has merged in the poller's latest compartments.
	 */
	private EventListener<OnNewCfxInfo> mCfxInfoListener = new EventListener<OnNewCfxInfo>() {
		@Override
		public void onEvent(OnNewCfxInfo event) {
			showRefrigeratorInfo(event.getRefrigerator());
			showErrors(event.getRefrigerator());
		}
	};

	/**
	 * Starts from the alarm handler's codes, replaces the door codes with a per-compartment check,
	 * adds temperature alarms while the latch is set, then shows the error bar with the codes not
	 * ending in CYCLE. The unfiltered list becomes mCurrentErrors.
	 */
	private void showErrors(Refrigerator refrigerator) {
		List<CFXError> errorList = mAlarmHandler.getCurrentErrorCodes();

		// List.remove(Object) drops one occurrence of each door code. Door alarms are added back
		// below from each compartment's own door.
		errorList.remove(CFXError.DOOR_OPEN_OVER_3_MIN);
		errorList.remove(CFXError.DOOR_OPEN);

		//get latest BoxSettingsItem
		WifiManager wifiManager = (WifiManager) this.getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The SSID of the current Wi-Fi connection is the key for the stored box settings.
		WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
		CfxBoxSettingsItem boxSettingsItem = CfxSettingsPersister.getBoxSettings(getContext(),
				wifiInfo.getSSID());

		// Stays 0 when no settings are stored, which keeps the temperature alarm below from being
		// added.
		int range = 0;

		if(boxSettingsItem != null) {
			// The alarm type's maximum range is the deviation from target that is allowed before
			// an alarm.
			range = boxSettingsItem.getAlarmType().getRangeMax();
		}

		//if alarm not off - checkForTempDeviation
		for (Compartment comp : refrigerator.getCompartments()) {
			if (comp.getTargetTemperature() != -50) {
				//if deviation is smaller than range max
				if (Math.abs(comp.getTargetTemperature() - comp.getActualTemperature()) < Math.abs(range)) {
					// The flag latches: it is set once any compartment comes within the alarm
					// range and stays set until the user touches a seek bar (onStartTrackingTouch and
					// onStopTrackingTouch).
					// For example, with a range of 3 and a target of -18, an actual of -16 latches
					// it (deviation 2), and a later actual of -14 (deviation 4) raises the alarm.
					checkForTempDeviation = true;
				}
			}
		}

		// Only one TEMPERATURE_ALARM_ERROR is added for each compartment whose deviation exceeds
		// the range, again leaving out compartments whose target is -50. Nothing is added while the
		// range is 0 or negative, which includes the case where no box settings are stored.
		if(checkForTempDeviation && range > 0) { //if alarm is on
			for (Compartment comp : refrigerator.getCompartments()) {
				if (comp.getTargetTemperature() != -50 && Math.abs(comp.getTargetTemperature() - comp.getActualTemperature()) > Math.abs(boxSettingsItem.getAlarmType().getRangeMax())) {
					errorList.add(CFXError.TEMPERATURE_ALARM_ERROR);
				}
			}
		}

		View rootView = getView();

		// Adds one DOOR_OPEN_OVER_3_MIN for each compartment whose door reports alarm 1, so two
		// alarming doors add it twice.
		for(Compartment compartment : refrigerator.getCompartments()){
			if(compartment.getDoor().isAlarmOn() == 1){
				errorList.add(CFXError.DOOR_OPEN_OVER_3_MIN);
			}
		}
		// Logs the alarm handler's codes as they stand after the removals above, not errorList.
		Log.d("BoxControl CODES: ", "Errors: " + mAlarmHandler.getCurrentErrorCodes());
		if(rootView != null){
			ViewGroup errorWrapper = (ViewGroup) rootView.findViewById(R.id.errors_layout);
			ArrayList<CFXError> errList = new ArrayList<>();

			if(errorWrapper != null) {
				if (errorList.size() > 0) {
					for(CFXError c : errorList){
						// Codes whose name ends in CYCLE are left out of the shown list, but they
						// stay in errorList and so in mCurrentErrors.
						if(!c.name().toUpperCase().endsWith("CYCLE")) {
							errList.add(c);
							Log.d("Error", "Showing for error: " + c);
						}
					}
					if(errList.size() > 0) {
						errorWrapper.setVisibility(View.VISIBLE);
						// The listener is replaced on every poll, so a tap always opens the latest
						// filtered list.
						errorWrapper.setOnClickListener(new ErrorViewClickListener(errList));
					}
					// If every error ends in CYCLE, the view's visibility is left as it was.
				} else {
					// INVISIBLE keeps the bar's layout space, so the rest of the screen does not
					// shift when errors clear.
					errorWrapper.setVisibility(View.INVISIBLE);
				}
			}
		}
		mCurrentErrors = errorList;
	}

	/**
	 * Returns the list from the latest showErrors, CYCLE codes included, or the initial empty list
	 * before the first poll.
	 */
	public List<CFXError> getCurrentErrors() {
		return mCurrentErrors;
	}

	/**
	 * Loads device definitions from assets and starts a CreateNewFridgeTask for each matching
	 * model. It then inflates the layout and wires the box graphic, the seek bars, the plus/minus
	 * buttons, Wi-Fi and power.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CfxDevicesPersister persister = new CfxDevicesPersister(getContext().getAssets());
		mDevicesInTheSystem = persister.createDevices();

		try {
			for (Refrigerator r : mDevicesInTheSystem) {
				// Only this model starts a task, and each task it starts overwrites mRefrigerator
				// with its own template.
				if (r.getModel().equals("CFX-95DZ1")) {
					CreateNewFridgeTask task = new CreateNewFridgeTask(r);
					task.execute();
				} else {
					mDevicesInTheSystem.listIterator().next();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View view = inflater.inflate(R.layout.fragment_box_control, container, false);

		CoolBoxView coolBoxView = (CoolBoxView) view.findViewById(R.id.compartments_iv);
		if (coolBoxView != null) {
			coolBoxView.setEnabled(false); // disabled at the beginning, enabled when App connected to CFX
			coolBoxView.setBoxType(CoolBoxView.SINGLE_COMPARTMENT_TYPE);
			coolBoxView.setOnTouchCompartmentListener(new OnCompartmentTouchedListener());
		}

		View compartmentView1 = view.findViewById(R.id.compartment1);

		View compartmentView2 = view.findViewById(R.id.compartment2);

		if (compartmentView1 != null) {
			mCompartmentSeekBar1 = (AlberioSeekBar) compartmentView1.findViewById(R.id.compartment_sb);
			// The compartment number stored in this listener is read back by
			// ChangeTemperatureClickListener through getOnSeekBarChangeListener, so it has to be
			// set before any button click.
			mCompartmentSeekBar1.setOnSeekBarChangeListener(new SeekBarChangeListener(1));

			Button minusBtn1 = (Button) compartmentView1.findViewById(R.id.minus_btn);
			// A diff of -1 or 1 moves the progress by one unit, which is one degree after the
			// offset added in onClick.
			minusBtn1.setOnClickListener(new ChangeTemperatureClickListener(mCompartmentSeekBar1, -1));

			Button plusBtn1 = (Button) compartmentView1.findViewById(R.id.plus_btn);
			plusBtn1.setOnClickListener(new ChangeTemperatureClickListener(mCompartmentSeekBar1, 1));

			mCompartmentSeekBar1.startAnimation();
		}

		if (compartmentView2 != null) {
			mCompartmentSeekBar2 = (AlberioSeekBar) compartmentView2.findViewById(R.id.compartment_sb);
			mCompartmentSeekBar2.setOnSeekBarChangeListener(new SeekBarChangeListener(2));

			Button minusBtn2 = (Button) compartmentView2.findViewById(R.id.minus_btn);
			minusBtn2.setOnClickListener(new ChangeTemperatureClickListener(mCompartmentSeekBar2, -1));

			Button plusBtn2 = (Button) compartmentView2.findViewById(R.id.plus_btn);
			plusBtn2.setOnClickListener(new ChangeTemperatureClickListener(mCompartmentSeekBar2, 1));

			// Initial state is 1 compartment
			compartmentView2.setVisibility(View.GONE);

			mCompartmentSeekBar2.startAnimation();
		}

		View wifiButton = view.findViewById(R.id.wifi_btn);
		wifiButton.setOnClickListener(new WifiConnectButtonListener());

		View powerButton = view.findViewById(R.id.power_btn);
		powerButton.setOnClickListener(new RefigeratorOnOffClickListener());

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Armed before polling starts, so a device that never answers still triggers the hand-over
		// after 5000 ms.
		mConnectionLostHandler.postDelayed(mConnectionLostRunnable, CONNECTION_LOST_TIMEOUT_MILLIS);

		mCfxPoller.startPolling(getContext());
		mGlobalEventManager.registerObserver(OnNewCfxInfo.class, mCfxInfoListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Without this the runnable could fire after the fragment has stopped; the runnable's
		// isResumed check also guards against that.
		mConnectionLostHandler.removeCallbacks(mConnectionLostRunnable);

		mCfxPoller.stopPolling();
		mGlobalEventManager.unregisterObserver(OnNewCfxInfo.class, mCfxInfoListener);

		try {
			// The tasks call connect again whenever isConnected is false, so commands after a
			// restart reopen the link.
			mCfxCommunication.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored only when the host implements the interface; otherwise the field stays null.
		if (context instanceof OnToggleConnectionListener) {
			mOnToggleConnectionListener = (OnToggleConnectionListener) context;
		}
	}

	/**
	 * The no-argument Handler uses the looper of the thread that creates the fragment, so the
	 * runnable runs there.
	 */
	private final Handler mConnectionLostHandler = new Handler();
	private final Runnable mConnectionLostRunnable = new Runnable() {
		@Override
		public void run() {
			Activity activity = getActivity();
			// Acts only while the fragment is resumed and the host implements
			// IConnectableActivity. It then starts the host's connecting activity and finishes the
			// host.
			if (isResumed() && activity instanceof IConnectableActivity) {
				ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

				cm.getActiveNetworkInfo();

				Intent intent = new Intent(getContext(), ((IConnectableActivity) activity).getConnectingActivityClass());
				startActivity(intent);

				activity.finish();
			}
		}
	};

	/**
	 * Re-arms the connection timer, merges the poller's latest snapshot, then updates compartment
	 * visibility, the power source, the power button, the box graphic and, for each compartment,
	 * its text, buttons and seek bar.
	 */
	private void showRefrigeratorInfo(Refrigerator refrigerator) {
		mConnectionLostHandler.removeCallbacks(mConnectionLostRunnable);
		// Removing first keeps a single pending runnable, so each event moves the deadline 5000 ms
		// past itself.
		mConnectionLostHandler.postDelayed(mConnectionLostRunnable, CONNECTION_LOST_TIMEOUT_MILLIS);

		View rootView = getView();

		Refrigerator latestInfo = mCfxPoller.getLatestRefrigeratorInfo();
		// Compared by reference. A different latest snapshot supplies the compartments, AC flag
		// and unit that are shown.
		if (latestInfo != null && latestInfo != refrigerator) {
			refrigerator.setCompartments(latestInfo.getCompartments());
			refrigerator.setIsAcOn(latestInfo.isAcOn());
			refrigerator.setTemperatureUnit(latestInfo.getTemperatureUnit());
		}

		if (mCfxCommunication == null || refrigerator == null || rootView == null) {
			return;
		}

		final View separator = rootView.findViewById(R.id.compartment_separator);
		final View compartment2 = rootView.findViewById(R.id.compartment2);

		int numberOfCompartments = refrigerator.getCompartments().size();
		if(numberOfCompartments > 1){
			// For example, two compartments where the second reads -46 are counted as one, and the
			// second view and separator are hidden.
			if(refrigerator.getCompartments().get(1).getActualTemperature() <= -45){
				numberOfCompartments = 1;
			}
		}
		int visibility = numberOfCompartments > 1 ? View.VISIBLE : View.GONE;

		// Compartments may be newly found, update view
		if (separator != null && separator.getVisibility() != visibility) {
			separator.setVisibility(visibility);
		}
		if (compartment2 != null && compartment2.getVisibility() != visibility) {
			compartment2.setVisibility(visibility);
		}

		View boxLayout = rootView.findViewById(R.id.box_control_layout);
		if (boxLayout != null) {
			// The whole control layout is hidden only when no compartment is reported.
			visibility = numberOfCompartments > 0 ? View.VISIBLE : View.INVISIBLE;
			if (boxLayout.getVisibility() != visibility) {
				boxLayout.setVisibility(visibility);
			}
		}


		ImageView powerSourceIv = (ImageView) rootView.findViewById(R.id.power_source_iv);
		if (powerSourceIv != null) {
			// An isAcOn of 0 chooses the DC icon and a label with the voltage at one decimal, such
			// as 12.3V; any other value shows AC.
			powerSourceIv.setImageResource(refrigerator.isAcOn() == 0?
					R.mipmap.cfx_android_ikoner_21:
					R.mipmap.cfx_android_ikoner_07);
		}
		TextView powerSourceTv = (TextView)rootView.findViewById(R.id.power_source_tv);
		if(powerSourceTv != null){
			if(refrigerator.isAcOn()==0){
				powerSourceTv.setText(getString(R.string.dc) +" "+ String.format("%.1f",refrigerator.getDcVoltage())+ "V");
			}else{
				powerSourceTv.setText(getString(R.string.ac));
			}

		}


		// Skip some polls after the power button was clicked
		mAfterPowerButtonPressedSkippedUpdates--;
		// The clamp keeps the counter at 0 between button presses, so the power state is read on
		// every such poll.
		if (mAfterPowerButtonPressedSkippedUpdates < 0) {
			mAfterPowerButtonPressedSkippedUpdates = 0;
		}

		if (mAfterPowerButtonPressedSkippedUpdates == 0) {
			ImageButton powerButton = (ImageButton) rootView.findViewById(R.id.power_btn);
			mIsCoolerOn = refrigerator.isOn() != 0;
			if (powerButton != null) {
				powerButton.setImageResource(
						mIsCoolerOn ?
								R.mipmap.cfx_android_ikoner_08:
								R.mipmap.cfx_android_ikoner_20);
			}
		}

		CoolBoxView coolBoxView = (CoolBoxView) rootView.findViewById(R.id.compartments_iv);
		if (coolBoxView != null) {
			// The box graphic takes touches only while the cooler is on.
			coolBoxView.setEnabled(mIsCoolerOn);
			// With no compartments the graphic shows the two-compartment outline with nothing
			// active.
			if(numberOfCompartments < 1){
				coolBoxView.setBoxType(CoolBoxView.DOUBLE_COMPARTMENT_TYPE);
				coolBoxView.setActiveCompartment(CoolBoxView.ACTIVE_COMPARTMENT_NONE);
			}else if(numberOfCompartments == 1){
				coolBoxView.setBoxType(CoolBoxView.SINGLE_COMPARTMENT_TYPE);
				boolean isOn = refrigerator.getCompartments().get(0).isOn() == 1;
				// A one-compartment box marks the whole box as both. A two-compartment box uses
				// left for compartment 1 and right for compartment 2. Door numbers passed to
				// isDoorOpen are 1-based.
				coolBoxView.setActiveCompartment(isOn ? CoolBoxView.ACTIVE_COMPARTMENT_BOTH : CoolBoxView.ACTIVE_COMPARTMENT_NONE);
				try {
					// The door state is queried through mCfxCommunication while drawing. On any
					// exception it is printed and setOpenDoorCompartment is not called.
					coolBoxView.setOpenDoorCompartment(mCfxCommunication.isDoorOpen(1) ? CoolBoxView.OPEN_DOOR_COMPARTMENT_BOTH : CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				coolBoxView.setBoxType(CoolBoxView.DOUBLE_COMPARTMENT_TYPE);
				boolean isLeftOn = refrigerator.getCompartments().get(0).isOn() == 1;
				boolean isRightOn = refrigerator.getCompartments().get(1).isOn() == 1;
				// The left and right choices are combined with bitwise OR, so both compartments on
				// gives LEFT | RIGHT.
				coolBoxView.setActiveCompartment((isLeftOn ? CoolBoxView.ACTIVE_COMPARTMENT_LEFT : CoolBoxView.ACTIVE_COMPARTMENT_NONE) | (isRightOn ? CoolBoxView.ACTIVE_COMPARTMENT_RIGHT : CoolBoxView.ACTIVE_COMPARTMENT_NONE));

				try {
					coolBoxView.setOpenDoorCompartment((mCfxCommunication.isDoorOpen(1) ? CoolBoxView.OPEN_DOOR_COMPARTMENT_LEFT : CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE) | (mCfxCommunication.isDoorOpen(2) ? CoolBoxView.OPEN_DOOR_COMPARTMENT_RIGHT : CoolBoxView.OPEN_DOOR_COMPARTMENT_NONE));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// i is the 1-based compartment number and i - 1 its list index. Only two views exist, so a
		// third compartment finds no view and is skipped.
		for (int i = 1; i < numberOfCompartments + 1; i++) {
			View compartmentView = null;
			if (i == 1) {
				compartmentView = rootView.findViewById(R.id.compartment1);
			} else if (i == 2) {
				compartmentView = rootView.findViewById(R.id.compartment2);
			}

			if (compartmentView != null) {
				// The plus, minus and seek bar controls are enabled only while this compartment
				// reports on.
				boolean isOn = refrigerator.getCompartments().get(i - 1).isOn() != 0;

				final int tmpActual = refrigerator.getCompartments().get(i - 1).getActualTemperature();

				TextView temperatureTv = (TextView) compartmentView.findViewById(R.id.temperature_tv);
				if (temperatureTv != null) {
					temperatureTv.setText(tmpActual + "");
				}

				TextView temperatureUnitTv = (TextView) compartmentView.findViewById(R.id.temperature_unit_tv);
				if (temperatureUnitTv != null) {
					temperatureUnitTv.setText(CfxStringUtil.getStringTemperatureUnitRepresentation(refrigerator.getTemperatureUnit()));
				}

				Button minusButton = (Button) compartmentView.findViewById(R.id.minus_btn);
				if (minusButton != null) {
					minusButton.setEnabled(isOn);
				}
				Button plusButton = (Button) compartmentView.findViewById(R.id.plus_btn);
				if (plusButton != null) {
					plusButton.setEnabled(isOn);
				}

				final AlberioSeekBar alberioSeekBar = (AlberioSeekBar) compartmentView.findViewById(R.id.compartment_sb);
				if (alberioSeekBar != null) {
					alberioSeekBar.setEnabled(isOn);

					// If user is tracking, don't update this compartment; the other one still is.
					if(mTemperatureTracking[i - 1]){
						continue;
					}

					// Don't update information/skip this polling iteration because user just tracked
					mAfterTemperatureTrackingSkippedUpdates[i - 1] = Math.max(0, mAfterTemperatureTrackingSkippedUpdates[i - 1]-1);
					if ( mAfterTemperatureTrackingSkippedUpdates[i - 1] > 0) {
						continue;
					}

					final int tmpTarget = refrigerator.getCompartments().get(i - 1).getTargetTemperature();
					int rangeMin = CELSIUS_RANGE_MIN;
					int rangeMax = CELSIUS_RANGE_MAX;
					String values = "0;-18,0,3";

					// Fahrenheit swaps in its own range and scale string for both the seek bar and
					// the scale view.
					if(refrigerator.getTemperatureUnit() == Constants.TemperatureUnit.Fahrenheit){
						rangeMin = FAHRENHEIT_RANGE_MIN;
						rangeMax = FAHRENHEIT_RANGE_MAX;
						values = "32;0,32,37";
					}

					// Progress is temperature minus the bar's minimum displayable value, read
					// before the new range is applied. If that value is -22, an actual -18 gives
					// progress 4; the listeners add it back when sending.
					alberioSeekBar.setMinMaxStartProgressValues(
							rangeMin,
							rangeMax,
							tmpActual - alberioSeekBar.getMinDisplayableValue(),
							tmpTarget - alberioSeekBar.getMinDisplayableValue());

					ScaleView scaleView = (ScaleView) compartmentView.findViewById(R.id.compartment_sv);
					if (scaleView != null) {
						scaleView.setMinMaxValues(rangeMin, rangeMax, values);
						scaleView.invalidate();
					}
				}
			}
		}
	}

	/**
	 * Confirms with a dialog, then flips mIsCoolerOn locally and updates the icon and box graphic
	 * before sending. The skip counter keeps the next poll from reverting the button before the
	 * device has switched.
	 */
	private class RefigeratorOnOffClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String dialogMessage = getActivity().getString(
				mIsCoolerOn?
					R.string.turn_cfx_off:
					R.string.turn_cfx_on);

			new AlertDialog.Builder(getActivity())
				.setMessage(dialogMessage)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAfterPowerButtonPressedSkippedUpdates = 2;
						ImageButton powerButton = (ImageButton) getView().findViewById(R.id.power_btn);

						mIsCoolerOn = !mIsCoolerOn;
						if (powerButton != null) {
							powerButton.setImageResource(
								mIsCoolerOn ?
									R.mipmap.cfx_android_ikoner_08:
									R.mipmap.cfx_android_ikoner_20);
						}

						CoolBoxView coolBoxView = (CoolBoxView) getView().findViewById(R.id.compartments_iv);
						if (coolBoxView != null) {
							coolBoxView.setEnabled(mIsCoolerOn);
						}

						// The task reads mIsCoolerOn on its background thread, after the flip
						// above, so it sends the new state.
						RefrigeratorOnOffTask task = new RefrigeratorOnOffTask();
						task.execute();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// NOP
					}
				}).show();
		}

	}

	/**
	 * Steps the seek bar by mDiff, marks the compartment as tracking and sends the resulting
	 * target temperature.
	 */
	private class ChangeTemperatureClickListener implements OnClickListener {

		private final AlberioSeekBar mCompartmentSeekBar;
		private final int mDiff;

		ChangeTemperatureClickListener(AlberioSeekBar seekBar, int diff) {
			mCompartmentSeekBar = seekBar;
			mDiff = diff;
		}

		@Override
		public void onClick(View v) {
			// The compartment comes from the seek bar's SeekBarChangeListener, which onCreateView
			// always sets for both bars.
			int compartment = ((SeekBarChangeListener)mCompartmentSeekBar.getOnSeekBarChangeListener()).getCompartment();

			if (mCompartmentSeekBar == null) {
				return;
			}
			// The step is ignored if it would move progress outside 0 to getMax(). Tracking starts
			// only past this check, since only the SetTemperatureTask below ends it.
			if (mCompartmentSeekBar.getProgress() + mDiff < 0 || mCompartmentSeekBar.getProgress() + mDiff > mCompartmentSeekBar.getMax()) {
				return;
			}
			mTemperatureTracking[compartment - 1] = true;
			mAfterTemperatureTrackingSkippedUpdates[compartment - 1] = AFTER_USER_TRACKING_SKIPPED_UPDATES;

			// For example, progress 4, diff 1 and minimum -22 set progress 5 and send a target of
			// -17.
			int newTemp = mCompartmentSeekBar.getProgress() + mDiff;
			mCompartmentSeekBar.setProgress(newTemp);

			SetTemperatureTask task = new SetTemperatureTask(compartment, newTemp + mCompartmentSeekBar.getMinDisplayableValue());
			task.execute();
		}
	}

	/**
	 * Reacts only on the two-compartment graphic and turns the 0-based touched index into the
	 * 1-based compartment number. The fields are read when the dialog is confirmed, so a second
	 * touch before that overwrites them.
	 */
	private class OnCompartmentTouchedListener implements CoolBoxView.OnTouchCompartmentListener {
		private int mCompartment;
		private boolean mWillTurnOn;
		@Override
		public void onCompartmentTouched(CoolBoxView view, int compartment, boolean willTurnOn) {
			if (view.getBoxType() != CoolBoxView.SINGLE_COMPARTMENT_TYPE) {
				mCompartment = compartment + 1;
				mWillTurnOn = willTurnOn;

				String dialogMessage = getActivity().getString(
						mWillTurnOn? R.string.turn_compartment_on:R.string.turn_comparment_off);

				new AlertDialog.Builder(getActivity())
						.setMessage(dialogMessage)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RefrigeratorCompartmentOnOffTask task = new RefrigeratorCompartmentOnOffTask(mCompartment, mWillTurnOn);
								task.execute();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// NOP
							}
						}).show();
			}
		}
	}

	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		private int mCompartment;

		SeekBarChangeListener(int compartment) {
			mCompartment = compartment;
		}

		int getCompartment() {
			return mCompartment;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

			// Touching a bar clears the latch, which suppresses the temperature alarm until a poll
			// again finds a deviation within range.
			checkForTempDeviation = false;
			mTemperatureTracking[mCompartment-1] = true;
			mAfterTemperatureTrackingSkippedUpdates[mCompartment-1] = AFTER_USER_TRACKING_SKIPPED_UPDATES;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			SetTemperatureTask task;
			checkForTempDeviation = false;
			// Progress is turned back into a temperature with the same offset used when drawing.
			// Tracking stays true until the task has sent it.
			task = new SetTemperatureTask(mCompartment, seekBar.getProgress() + ((AlberioSeekBar)seekBar).getMinDisplayableValue());
			task.execute();
		}

	}

	/**
	 * The empty onPostExecute means the returned Refrigerator is not used on the UI thread.
	 */
	private abstract class CfxTask extends AsyncTask<Void, Void, Refrigerator> {
		@Override
		protected void onPostExecute(Refrigerator refrigerator) {
		}
	}

	/**
	 * The constructor stores the template in mRefrigerator on the UI thread. The background work
	 * reads each compartment from the device by its 1-based number, then the unit, and replaces
	 * mRefrigerator with a copy that keeps the other template fields.
	 */
	private class CreateNewFridgeTask extends CfxTask{
		CreateNewFridgeTask(Refrigerator refrigerator) {
			mRefrigerator = refrigerator;
		}

		@Override
		protected Refrigerator doInBackground(Void... params) {
			Constants.TemperatureUnit tempUnit = Constants.TemperatureUnit.Celsius;
			List<Compartment> compartments = new ArrayList<Compartment>();
			for(int i = 0; i < mRefrigerator.getCompartments().size(); i++){
				try {
					if (!mCfxCommunication.isConnected()) {
						mCfxCommunication.connect();
					}
					// A compartment whose query throws is skipped, so the resulting list can be
					// shorter than the template's.
					Compartment comp = new Compartment(mCfxCommunication.isCompartmentOn(i+1) ? 1 : 0, 0,
							mCfxCommunication.getTempOfCompartment(i + 1), mCfxCommunication.getSetTempOfCompartment(i + 1),
							null, null, new Door(mCfxCommunication.isDoorOpen(i + 1) ? 1 : 0, mCfxCommunication.isDoorAlarming(i + 1) ? 1 : 0));
					compartments.add(comp);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CfxProtocolException e) {
					e.printStackTrace();
				}

			}

				// The unit stays Celsius if this query fails.
				try {
					if (!mCfxCommunication.isConnected()) {
						mCfxCommunication.connect();
					}

					tempUnit = mCfxCommunication.getTempUnit();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (CfxProtocolException e) {
					e.printStackTrace();
				}

			mRefrigerator = new Refrigerator(mRefrigerator.getModel(), compartments, mRefrigerator.isOn(), mRefrigerator.isAcOn(),
					tempUnit, mRefrigerator.getTempAlarmLevel(), mRefrigerator.getDcVoltage(), mRefrigerator.getBatteryProtectionMode(), mRefrigerator.getWiFiModuleList(),
					mRefrigerator.getErrorCodes(), mRefrigerator.getFeatures());

			return mRefrigerator;
		}

	}

	/**
	 * Sends mIsCoolerOn as 1 or 0. The refrigerator fetched from the poller when mRefrigerator is
	 * null is only returned.
	 */
	private class RefrigeratorOnOffTask extends CfxTask {

		@Override
		protected Refrigerator doInBackground(Void... params) {
			Refrigerator refrigerator = mRefrigerator;
			try {
				if (!mCfxCommunication.isConnected()) {
					mCfxCommunication.connect();
				}

				if (refrigerator == null) {
					refrigerator = mCfxPoller.getRefrigeratorInfo();
				}

				mCfxCommunication.setRefrigeratorOn(mIsCoolerOn ? 1 : 0);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (CfxProtocolException e) {
				e.printStackTrace();
			}

			return refrigerator;
		}

	}

	/**
	 * Turns one compartment on or off by its 1-based number; failures are printed only.
	 */
	private class RefrigeratorCompartmentOnOffTask extends AsyncTask<Void, Void, Void> {

		private final int mCompartment;
		private final boolean mTurnOn;

		RefrigeratorCompartmentOnOffTask(int compartment, boolean turnOn) {
			mCompartment = compartment;
			mTurnOn = turnOn;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!mCfxCommunication.isConnected()) {
					mCfxCommunication.connect();
				}

				mCfxCommunication.setCompartmentOn(mCompartment, mTurnOn);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (CfxProtocolException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	/**
	 * Sends a target temperature for one 1-based compartment. If mRefrigerator is null it returns
	 * before sending and leaves mTemperatureTracking set, so polls keep skipping that
	 * compartment's seek bar.
	 */
	private class SetTemperatureTask extends CfxTask {

		private final int mNewTemperature;
		private final int mCompartment;

		SetTemperatureTask(int compartment, int newTemp) {
			mNewTemperature = newTemp;
			mCompartment = compartment;
		}

		@Override
		protected Refrigerator doInBackground(Void... params) {
			Refrigerator refrigerator = mRefrigerator;
			if (refrigerator == null) {
				return null;
			}

			try {
				if (!mCfxCommunication.isConnected()) {
					mCfxCommunication.connect();
				}

				Log.d(TAG, "Set target temperature " + mNewTemperature + " for compartment " + mCompartment);

				mCfxCommunication.setTempCompartment(mCompartment, mNewTemperature);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (CfxProtocolException e) {
				e.printStackTrace();
			}

			// Cleared even when sending failed; from here the skip counter decides when polls
			// update the bar again.
			mTemperatureTracking[mCompartment-1] = false;

			return refrigerator;
		}
	}

	private class BoxSettingsButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(BoxControlFragment.this.getContext(), CfxBoxSettingsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Passes the errors as one string from List.toString, such as [DOOR_OPEN_OVER_3_MIN,
	 * TEMPERATURE_ALARM_ERROR], under the extra "errors".
	 */
	private class ErrorViewClickListener implements OnClickListener {

		ArrayList<CFXError> errors;

		public ErrorViewClickListener(ArrayList<CFXError> list){
			errors = list;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(BoxControlFragment.this.getContext(), ErrorDetailsFragment.class);
			intent.putExtra("errors", errors.toString());
			startActivity(intent);
		}
	}

	private class WifiConnectButtonListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Opens the system Wi-Fi picker with request code PICK_WIFI.
			startActivityForResult(new Intent("android.net.wifi.PICK_WIFI_NETWORK"), PICK_WIFI);
		}
	}

	/**
	 * Implemented by the host activity and picked up in onAttach.
	 */
	public interface OnToggleConnectionListener {
		void onConnect();
		void onDisconnect();
	}
}
