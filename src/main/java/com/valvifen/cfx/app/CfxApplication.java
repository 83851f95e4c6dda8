/*
 * Application entry point that builds the app-wide RoboGuice injector from the default Robo module
 * plus CfxRoboModule. It then injects its own fields, applies a stored language, if there is one,
 * as the locale, and starts the alarm views.
 */
package com.valvifen.cfx.app;

import android.app.Application;

import com.google.inject.Inject;
import com.valvifen.cfx.app.persistent.CfxAppSharedPreferencesHelper;
import com.valvifen.cfx.app.roboguice.module.CfxRoboModule;
import com.valvifen.alberio.cfx.alarm.AlarmViews;
import com.valvifen.alberio.cfx.locale.LocaleHelper;

import roboguice.RoboGuice;

public class CfxApplication extends Application {

    @Inject
    private AlarmViews mAlarmViews;
    @Inject
    private CfxAppSharedPreferencesHelper mCfxAppSharedPreferencesHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Add CfxRoboModule to the default RoboGuice modules
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(this), new CfxRoboModule())
                .injectMembers(this);
        // Fields are injected in the line above, so they can only be read after it. A null helper
        // or a null stored language leaves the system locale unchanged.
        String language = mCfxAppSharedPreferencesHelper == null ? null : mCfxAppSharedPreferencesHelper.getLanguage(this);
        if(language != null){
            LocaleHelper.setLocale(this, language);
        }
        mAlarmViews.start();
    }
}
