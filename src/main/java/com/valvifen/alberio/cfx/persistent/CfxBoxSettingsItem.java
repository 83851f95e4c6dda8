/*
 * Holds the alarm and temperature-unit settings for one box, identified by its Wi-Fi name, and
 * turns them into a JSON string and back. serialize stores the two enums as ordinals and the
 * compartment alarms as an array of objects. deserialize starts from the defaults and overwrites
 * only the keys it finds. It returns null for null or empty input and for any parse error.
 * AlarmType supplies offsets around a target temperature, and
 * TargetTemperatureBoundsOperator.check uses them to decide whether a reading meets an alarm
 * condition.
 */
package com.valvifen.alberio.cfx.persistent;

import com.valvifen.alberio.cfx.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CfxBoxSettingsItem {
	
	/**
	 * serialize and deserialize both use these keys, so renaming one makes strings stored under
	 * the old name lose that field, which then falls back to its default.
	 */
	private static final String WIFI_FIELD_NAME = "wifi_name";
	private static final String ALARM_TYPE_FIELD_NAME = "alarm_type";
	private static final String TEMPERATURE_UNIT_FIELD_NAME = "temperature_unit";
	private static final String COMPARTMENT_ALARMS_FIELD_NAME = "compartment_alarms";
	
	private String mWifiName;
	
	public String getWifiName() {
		return mWifiName;
	}
	public void setWifiName(String mWifiName) {
		this.mWifiName = mWifiName;
	}
	
	public CfxBoxSettingsItem(String wifiName) {
		setWifiName(wifiName);
	}
	
	/**
	 * Both the no-argument path and a deserialized item without an alarm_type key keep None.
	 */
	private AlarmType mAlarmType = AlarmType.None;
	
	public AlarmType getAlarmType() {
		return mAlarmType;
	}
	public void setAlarmType(AlarmType alarmType) {
		this.mAlarmType = alarmType;
	}
	
	private Constants.TemperatureUnit mTemperatureUnit = Constants.TemperatureUnit.Celsius;

	public Constants.TemperatureUnit getTemperatureUnit() {
		return mTemperatureUnit;
	}

	public void setTemperatureUnit(Constants.TemperatureUnit temperatureUnit) {
		this.mTemperatureUnit = temperatureUnit;
	}
	
	/**
	 * Starts as an empty array, so serialize can loop over it with no alarms set and write an
	 * empty JSON array.
	 */
	private CompartmentAlarmInfo[] mCompartmentAlarms = new CompartmentAlarmInfo[0];

	public CompartmentAlarmInfo[] getCompartmentAlarms() {
		return mCompartmentAlarms;
	}

	public void setCompartmentAlarms(CompartmentAlarmInfo[] compartmentAlarms) {
		this.mCompartmentAlarms = compartmentAlarms;
	}
	
	/**
	 * Gives an empty Wi-Fi name, which deserialize replaces when the wifi_name key is present.
	 */
	public CfxBoxSettingsItem() {
		this("");
	}
	
	public String serialize() {
		JSONObject json = new JSONObject();
		
		try {
			json.put(WIFI_FIELD_NAME, getWifiName());
			// Stores the ordinal, not the name: PlusMinus5 is written as 2. Reordering the
			// constants would change what already stored numbers mean.
			json.put(ALARM_TYPE_FIELD_NAME, getAlarmType().ordinal());
			json.put(TEMPERATURE_UNIT_FIELD_NAME, getTemperatureUnit().ordinal());
			
			JSONArray alarms = new JSONArray();
			for (CompartmentAlarmInfo alarmInfo : getCompartmentAlarms()) {
				JSONObject alarm = new JSONObject();
				
				// These per-alarm keys are literals that must match the ones read back in
				// deserialize.
				alarm.put("compartment_number", alarmInfo.getCompartmentNumber());
				alarm.put("initial_actual_temperature", alarmInfo.getInitialActualTemperature());
				alarm.put("target_temperature", alarmInfo.getTargetTemperature());
				alarm.put("should_fire_alarm_next_time_actual_temperature_is_out_of_target_temperature_bounds", alarmInfo.isShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds());
				alarm.put("operator", alarmInfo.getOperator().ordinal());
				
				alarms.put(alarm);
			}
			
			json.put(COMPARTMENT_ALARMS_FIELD_NAME, alarms);
			
			return json.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
			// Returns an empty string on failure, and deserialize turns an empty string into null.
			return "";
		}
		
	}
	
	public static CfxBoxSettingsItem deserialize(String serialzedItem) {
		if (serialzedItem == null || serialzedItem.isEmpty())
			return null;

		CfxBoxSettingsItem box = new CfxBoxSettingsItem();

		try {
			JSONObject json = new JSONObject(serialzedItem);

			if (json.has(WIFI_FIELD_NAME))
				box.setWifiName(json.getString(WIFI_FIELD_NAME));

			if (json.has(ALARM_TYPE_FIELD_NAME))
				box.setAlarmType(AlarmType.values()[json.getInt(ALARM_TYPE_FIELD_NAME)]);
			
			if (json.has(TEMPERATURE_UNIT_FIELD_NAME))
				box.setTemperatureUnit(Constants.TemperatureUnit.values()[json.getInt(TEMPERATURE_UNIT_FIELD_NAME)]);
			
			if (json.has(COMPARTMENT_ALARMS_FIELD_NAME)) {
				JSONArray alarms = json.getJSONArray(COMPARTMENT_ALARMS_FIELD_NAME);
				
				// A missing or empty array leaves the default empty array in place.
				if (alarms != null && alarms.length() > 0) {
					List<CompartmentAlarmInfo> serializedAlarms = new ArrayList<CfxBoxSettingsItem.CompartmentAlarmInfo>();
					
					for (int i = 0; i < alarms.length(); ++i) {
						JSONObject alarm = alarms.getJSONObject(i);
						
						if (alarm != null) {
							CompartmentAlarmInfo alarmInfo = new CompartmentAlarmInfo();
							
							if (alarm.has("compartment_number"))
								alarmInfo.setCompartmentNumber(alarm.getInt("compartment_number"));
							
							if (alarm.has("initial_actual_temperature"))
								alarmInfo.setInitialActualTemperature(alarm.getInt("initial_actual_temperature"));
							
							if (alarm.has("target_temperature"))
								alarmInfo.setTargetTemperature(alarm.getInt("target_temperature"));
							
							if (alarm.has("should_fire_alarm_next_time_actual_temperature_is_out_of_target_temperature_bounds"))
								alarmInfo.setShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(alarm.getBoolean("should_fire_alarm_next_time_actual_temperature_is_out_of_target_temperature_bounds"));
							
							if (alarm.has("operator"))
								alarmInfo.setOperator(CompartmentAlarmInfo.TargetTemperatureBoundsOperator.values()[alarm.getInt("operator")]);
							
							serializedAlarms.add(alarmInfo);
						}
					}
					
					CompartmentAlarmInfo[] deserializedAlarms = new CompartmentAlarmInfo[serializedAlarms.size()];
					serializedAlarms.toArray(deserializedAlarms);
					
					box.setCompartmentAlarms(deserializedAlarms);
				}
			}
			
		}
		catch (Exception e) {
			// Catches every Exception, not only JSONException, so bad ordinals and wrongly typed
			// values also make the whole item null.
			e.printStackTrace();
			return null;
		}
		
		return box;
	}
	
	/**
	 * The range values are offsets added to a target temperature. PlusMinus3 with a target of 4
	 * gives the inclusive band 1 to 7. None's ±1000 band contains any reading within 1000 of the
	 * target.
	 */
	public static enum AlarmType {
		None(-1000, 1000),
		PlusMinus3(-3, 3),
		PlusMinus5(-5, 5),
		PlusMinus6(-6, 6),
		PlusMinus9(-9, 9);
		
		private int mRangeMin;
		private int mRangeMax;
		
		private AlarmType(int rangeMin, int rangeMax) {
			mRangeMin = rangeMin;
			mRangeMax = rangeMax;
		}
		
		public int getRangeMin() {
			return mRangeMin;
		}
		
		public int getRangeMax() {
			return mRangeMax;
		}
	}
	
	/*
	 * current temperature [int]
	 * target temperature [int]
	 * temperature unit [°F | °C]
	 * alarm type [none | -3..3 | -5..5 | -6..6 | -9..9]
	 */
	public static class CompartmentAlarmInfo {
		private int mCompartmentNumber;
		private int mInitialActualTemperature;
		private int mTargetTemperature;
		private boolean mShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds;
		/**
		 * A new alarm, including one built with the three-argument constructor, starts with In and
		 * with the fire flag false.
		 */
		private TargetTemperatureBoundsOperator mOperator = TargetTemperatureBoundsOperator.In;
		
		public int getCompartmentNumber() {
			return mCompartmentNumber;
		}
		public void setCompartmentNumber(int compartmentNumber) {
			this.mCompartmentNumber = compartmentNumber;
		}
		
		public int getInitialActualTemperature() {
			return mInitialActualTemperature;
		}
		public void setInitialActualTemperature(int initialActualTemperature) {
			this.mInitialActualTemperature = initialActualTemperature;
		}
		public int getTargetTemperature() {
			return mTargetTemperature;
		}
		public void setTargetTemperature(int targetTemperature) {
			this.mTargetTemperature = targetTemperature;
		}
		
		public boolean isShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds() {
			return mShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds;
		}
		public void setShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds(boolean val) {
			this.mShouldFireAlarmNextTimeActualTemperatureIsOutOfTargetTemperatureBounds = val;
		}
		
		public TargetTemperatureBoundsOperator getOperator() {
			return mOperator;
		}
		public void setOperator(TargetTemperatureBoundsOperator val) {
			mOperator = val;
		}
		
		public CompartmentAlarmInfo() {
			
		}
		
		public CompartmentAlarmInfo(int compartmentNumber, int initialActualTemperature, int targetTemperature) {
			mCompartmentNumber = compartmentNumber;
			mInitialActualTemperature = initialActualTemperature;
			mTargetTemperature = targetTemperature;
		}
		
		public static enum TargetTemperatureBoundsOperator {
			In,
			Out;
			
			/**
			 * Returns true for In when the actual temperature lies inside the inclusive band, and
			 * true for Out when it lies outside. With target 4 and PlusMinus3, a reading of 7
			 * gives In true, while 8 gives In false and Out true.
			 */
			public boolean check(int actualTemperature, int targetTemperature, AlarmType alarmType) {
				if (actualTemperature >= (targetTemperature + alarmType.getRangeMin()) && actualTemperature <= (targetTemperature + alarmType.getRangeMax())) {
					return this == In;
				}
				
				return this == Out;
			}
			
			/**
			 * Cycles through the constants with a modulo, so In goes to Out and Out wraps back to
			 * In.
			 */
			public TargetTemperatureBoundsOperator next() {
				return values()[(ordinal() + 1) % values().length];
			}
		}
	}
}
