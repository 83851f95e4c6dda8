package com.alberio.dometicfonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the Typeface object when needed, it would create new one and save in cache if not already done. Otherwise the already created one will be returned,
 * this saves time spent creating the object over and over!
 */
public class FontCache {
	public final static String TYPEFACE_FOLDER = "fonts";
	/**
	 * Keyed by bare file name, not the folder path. Entries are never removed, so each file is
	 * loaded once per process.
	 */
	private static Map<String, Typeface> fontMap = new HashMap<>();

	public static Typeface getFont(Context context, String fileName) {
		if (fontMap.containsKey(fileName)) {
			return fontMap.get(fileName);
		}

		// For example, "Gibson-Bold.otf" is loaded from fonts/Gibson-Bold.otf inside the assets.
		String fullFileName = TYPEFACE_FOLDER + "/" + fileName;
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), fullFileName);
		fontMap.put(fileName, typeface);

		return typeface;
	}
}
