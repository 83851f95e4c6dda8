/*
 * Declares, as plain class-name and field-name strings, where dependency injection happens in the
 * app, so the injector can look these points up from this database. The field method groups field
 * names by annotation (Guice Inject and RoboGuice InjectView) and then by owning class. A second
 * method lists the classes that have any injection point, and a third lists the types that may be
 * bound. The constructor and method fills add nothing. Every entry is a string, so the compiler
 * does not check it: a class or field renamed elsewhere must be renamed here to match exactly.
 */
package com.valvifen.cfx.app;

import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {

    /**
     * No class has constructor injection points, so the map is left as it was passed in.
     */
    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> map) {

    }

    /**
     * No method injection points are recorded, so the map is left unchanged.
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> map) {

    }

    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> map) {
        // Get-or-create keeps any entries already stored under this annotation key and adds the
        // inner map only when it is missing. A null result from get means the key is absent.
        Map<String, Set<String>> injectionsByClass = map.get("com.google.inject.Inject");
        if(injectionsByClass  == null){
            injectionsByClass = new HashMap<>();
            map.put("com.google.inject.Inject", injectionsByClass);
        }
        		// Each put replaces any set already stored for that class name. The double-brace
        		// form builds an anonymous HashSet subclass whose initializer adds the field
        		// names.
        		injectionsByClass.put("com.valvifen.cfx.app.CfxApplication", new HashSet<String>(){
			{
				add("mAlarmViews");
				add("mCfxAppSharedPreferencesHelper");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.wifi.WifiHandler", new HashSet<String>(){
			{
				add("mWifiManager");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.CfxAppMainActivity", new HashSet<String>(){
			{
				add("mSharedPreferencesHelper");
				add("mGlobalEventManager");
				add("mWifiHandler");
				add("universalSharedPreferencesHelper");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.AppMainActivity", new HashSet<String>(){
			{
				add("mGlobalEventManager");
				add("mWifiHandler");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.fragment.GuideFragment", new HashSet<String>(){
			{
				add("mSharedPreferencesHelper");
				add("mCfxCommunication");
				add("mWifiHandler");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.ConnectingActivity", new HashSet<String>(){
			{
				add("mCfxCommunication");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.WelcomeActivity", new HashSet<String>(){
			{
				add("mSharedPreferencesHelper");
				add("mCfxCommunication");
				add("mWifiHandler");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.CfxAppGuideActivity", new HashSet<String>(){
			{
				add("mSharedPreferencesHelper");
				add("mWifiHandler");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.activity.SplashActivity", new HashSet<String>(){
			{
				add("mCfxCommunication");
			}
		});
		
		injectionsByClass.put("com.valvifen.cfx.app.fragment.WelcomeFragment", new HashSet<String>(){
			{
				add("mSharedPreferencesHelper");
				add("mCfxCommunication");
				add("mWifiHandler");
			}
		});
		
        // The same get-or-create step for RoboGuice view injection. Only GuideFragment has a view
        // field here, and that field is its progress bar.
        Map<String, Set<String>> injectViewsByClass = map.get("roboguice.inject.InjectView");
        if(injectViewsByClass  == null){
            injectViewsByClass = new HashMap<>();
            map.put("roboguice.inject.InjectView", injectViewsByClass);
        }
        		injectViewsByClass.put("com.valvifen.cfx.app.fragment.GuideFragment", new HashSet<String>(){
			{
				add("mProgressBar");
			}
		});
		
    }

    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> set) {
        		// These ten names are the same classes used as keys in the Inject map above.
        		// GuideFragment's InjectView field is already covered by its entry in that list.
        		set.add("com.valvifen.cfx.app.CfxApplication");
		set.add("com.valvifen.cfx.app.activity.CfxAppMainActivity");
		set.add("com.valvifen.cfx.app.wifi.WifiHandler");
		set.add("com.valvifen.cfx.app.activity.AppMainActivity");
		set.add("com.valvifen.cfx.app.fragment.GuideFragment");
		set.add("com.valvifen.cfx.app.activity.ConnectingActivity");
		set.add("com.valvifen.cfx.app.activity.WelcomeActivity");
		set.add("com.valvifen.cfx.app.activity.CfxAppGuideActivity");
		set.add("com.valvifen.cfx.app.activity.SplashActivity");
		set.add("com.valvifen.cfx.app.fragment.WelcomeFragment");
		
    }

    @Override
    public void fillBindableClasses(HashSet<String> set) {
        		// Fully qualified names of the types the injector may supply to the fields listed
        		// above, including platform services and app helpers.
        		set.add("roboguice.event.EventManager");
		set.add("android.net.wifi.WifiManager");
		set.add("com.valvifen.cfx.app.persistent.CfxAppSharedPreferencesHelper");
		set.add("com.valvifen.cfx.app.wifi.WifiHandler");
		set.add("com.valvifen.alberio.cfx.communication.ICfxCommunication");
		set.add("android.widget.ProgressBar");
		set.add("com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral");
		set.add("com.valvifen.alberio.cfx.alarm.AlarmViews");
		// A FragmentManager type is listed only when FragmentUtil reports that the matching
		// fragment flavour, native or support library, is available.
		if(FragmentUtil.hasNative) {
			set.add("android.app.FragmentManager");
		}
		if(FragmentUtil.hasSupport) {
			set.add("android.support.v4.app.FragmentManager");
		}
		
    }
}
