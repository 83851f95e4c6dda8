/*
 * Keeps every box's settings as one serialized string inside a single string set, stored under one
 * key in private SharedPreferences. Each lookup deserializes entries in turn and matches Wi-Fi
 * names without regard to case. Saving first removes any matching entry and then adds the new
 * serialization, so each name keeps at most one entry. Every read works on a copied TreeSet that
 * is written back as a whole.
 */
package com.valvifen.alberio.cfx.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.util.Set;
import java.util.TreeSet;

/**
 * Used to keep all the configuration settings for the wifi module we can connect to
 */
public class CfxSettingsPersister {
	
	private static final String SHARED_PREFS_CFX = "shared_prefs_cfx";
	private static final String SHARED_PREFS_CFX_BOXES_KEY = "boxes_key";
	
	/**
	 * Returns null when no stored entry matches the name or the name is null or empty.
	 */
	public static CfxBoxSettingsItem getBoxSettings(Context context, String wifiName) {
		
		Set<String> boxes = getStringSet(context, SHARED_PREFS_CFX_BOXES_KEY);
		
		Pair<CfxBoxSettingsItem, String> box = findBox(boxes, wifiName);
		
		return box == null ? null : box.first;
	}
	
	public static void setBoxSettings(Context context, CfxBoxSettingsItem item) {
		// Items without a Wi-Fi name are not stored, since findBox could never match them.
		if (item == null || item.getWifiName() == null || item.getWifiName().isEmpty()) {
			return;
		}
		
		// The removal commits the reduced set first, and the commit below then writes the set
		// again with the new entry added.
		Set<String> boxes = removeBoxSettings(context, item.getWifiName());
		
		if (boxes == null) {
			boxes = new TreeSet<String>();
		}
		
		boxes.add(item.serialize());
		
		setStringSet(context, SHARED_PREFS_CFX_BOXES_KEY, boxes);
	}
	
	/**
	 * Returns the remaining set even when nothing matched, so setBoxSettings can add to it
	 * directly.
	 */
	public static Set<String> removeBoxSettings(Context context, String wifiName) {
		Set<String> boxes = getStringSet(context, SHARED_PREFS_CFX_BOXES_KEY);
		
		Pair<CfxBoxSettingsItem, String> box = findBox(boxes, wifiName);
		
		// If a correspondance was found , remove
		if (box != null) {
			boxes.remove(box.second);
			setStringSet(context, SHARED_PREFS_CFX_BOXES_KEY, boxes);
		}
		
		return boxes;
	}
	
	private static Pair<CfxBoxSettingsItem, String> findBox(Set<String> boxes, String wifiName) {
		if (boxes != null && wifiName != null && !wifiName.isEmpty()) {
			for (String serializedBox : boxes) {

				CfxBoxSettingsItem item = CfxBoxSettingsItem.deserialize(serializedBox);
				// Returns the first match in TreeSet order and skips entries that fail to
				// deserialize.
				if (item != null && item.getWifiName().equalsIgnoreCase(wifiName)) {
					return new Pair<CfxBoxSettingsItem, String>(item, serializedBox);
				}
			}
		}
		
		return null;
	}
	
	private static Set<String> getStringSet(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		
		if (prefs == null) {
			return new TreeSet<String>();
		}
		
		// Copy, since the set returned by the preferences must not be modified
		return new TreeSet<String>(prefs.getStringSet(key, new TreeSet<String>()));
	}
	
	private static void setStringSet(Context context, String key, Set<String> value) {
		SharedPreferences.Editor prefsEditor = getPrefsEditor(context);
		
		if (prefsEditor == null || value == null) {
			return;
		}
		
		prefsEditor.putStringSet(key, value);
		// commit writes synchronously, so a following read in the same process sees the new set.
		prefsEditor.commit();
	}
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SHARED_PREFS_CFX, Context.MODE_PRIVATE);
	}
	
	private static SharedPreferences.Editor getPrefsEditor(Context context) {
		SharedPreferences prefs = getPrefs(context);
		
		if (prefs != null) {
			return prefs.edit();
		}
		
		return null;
	}
}
