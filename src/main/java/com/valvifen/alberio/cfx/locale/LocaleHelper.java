package com.valvifen.alberio.cfx.locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A simple helper class which provides a single method to change default locale.
 */
public class LocaleHelper {

	/**
	 * Changes default locale.
	 *
	 * @param context Activity context
	 * @param locale Locale to be set
	 */
	public static void setLocale(Context context, String locale) {
		// The string is taken as a language code, such as "de", with no country part.
		Locale aLocale = new Locale(locale);
		Context appContext = context.getApplicationContext();

		// Changes the default for the whole process, so later locale-dependent formatting uses it
		// too.
		Locale.setDefault(aLocale);

		// Works on a copy, so the resources' own configuration object is not modified directly.
		Configuration config = new Configuration(appContext.getResources().getConfiguration());
		config.locale = aLocale;

		appContext.getResources().updateConfiguration(config, appContext.getResources().getDisplayMetrics());
	}
}
