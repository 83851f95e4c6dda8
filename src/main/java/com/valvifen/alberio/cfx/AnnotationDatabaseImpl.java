/*
 * Supplies RoboGuice with hard-coded string tables: which classes have injected members, which
 * field names get @Inject in each class, which types may be bound, and which methods observe which
 * events. Each fill method adds entries to a collection that the caller owns. The two methods
 * keyed by annotation reuse an inner map that is already present, so entries from other sources
 * are kept. Every entry is a plain string, so class and field names must match the real
 * declarations exactly, or the injector will not find them.
 */
package com.valvifen.alberio.cfx;

import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classes) {
        // Each class named here also has a field set in fillAnnotationClassesAndFieldsNames below
        // (13 classes in both lists). A new class with @Inject fields therefore needs an entry in
        // both methods.
        classes.add("com.valvifen.alberio.cfx.communication.CfxPoller");
        classes.add("com.valvifen.alberio.cfx.fragment.MultiboxFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.BoxAlarmSettingsFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.CfxAppSettingsFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.BoxConnectionSettingsFragment");
        classes.add("com.valvifen.alberio.cfx.ErrorDetailsFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.LegalFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.BoxSettingsFragment");
        classes.add("com.valvifen.alberio.cfx.alarm.AlarmHandler");
        classes.add("com.valvifen.alberio.cfx.fragment.BoxBatterySettingsFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.VersionFragment");
        classes.add("com.valvifen.alberio.cfx.fragment.BoxControlFragment");
        classes.add("com.valvifen.alberio.cfx.alarm.AlarmViews");
    }

    @Override
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> injectionsByAnnotation) {

        Map<String, Set<String>> injectionsByClass;
        Set<String> injections;

        // This gets the inner map or creates it. When the caller's map has no entry for the Inject
        // annotation, a new inner map is stored and assigned in the same expression, so every put
        // below lands in the map the caller holds.
        if (null == (injectionsByClass = injectionsByAnnotation.get("com.google.inject.Inject"))) {
            injectionsByAnnotation.put("com.google.inject.Inject", injectionsByClass = new HashMap<>());
        }

        // Each class gets a fresh set. Reusing one set object would make all classes share, and
        // keep growing, the same field list.
        injections = new HashSet<>();
        injections.add("mGlobalEventManager");
        injections.add("mCfxCommunication");
        injections.add("mServiceHandler");
        // put replaces any set already stored under this class name; it does not merge with it.
        injectionsByClass.put("com.valvifen.alberio.cfx.communication.CfxPoller", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mSharedPreferencesHelper");
        injections.add("mCfxCommunication");
        injections.add("mGlobalEventManager");
        injections.add("mAlarmHandler");
        injections.add("mServiceHandler");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.MultiboxFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        // The spelling mCfxSharedPreferencesHelperUniveral is compared as a plain string with the
        // declared field name, so it must stay identical in each class that lists it.
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.BoxAlarmSettingsFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.CfxAppSettingsFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.BoxConnectionSettingsFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mGlobalEventManager");
        injections.add("mAlarmHandler");
        // These four names match the four @Inject fields declared in ErrorDetailsFragment:
        // mCfxPoller, mCfxCommunication, mAlarmHandler and mGlobalEventManager.
        injectionsByClass.put("com.valvifen.alberio.cfx.ErrorDetailsFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.LegalFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxCommunication");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.BoxSettingsFragment", injections);

        injections = new HashSet<>();
        injections.add("mGlobalEventManager");
        injectionsByClass.put("com.valvifen.alberio.cfx.alarm.AlarmHandler", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.BoxBatterySettingsFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.VersionFragment", injections);

        injections = new HashSet<>();
        injections.add("mCfxPoller");
        injections.add("mCfxCommunication");
        injections.add("mGlobalEventManager");
        injections.add("mAlarmHandler");
        injectionsByClass.put("com.valvifen.alberio.cfx.fragment.BoxControlFragment", injections);

        injections = new HashSet<>();
        injections.add("mGlobalEventManager");
        injections.add("mCfxSharedPreferencesHelperUniveral");
        injectionsByClass.put("com.valvifen.alberio.cfx.alarm.AlarmViews", injections);
    }

    @Override
    public void fillBindableClasses(HashSet<String> classes) {
        // Types that may be requested for injection. OnStartEvent and OnStopEvent are the
        // parameter types named in the observer entries of fillAnnotationClassesAndMethods.
        classes.add("roboguice.event.EventManager");
        classes.add("com.valvifen.alberio.cfx.communication.CfxPoller");
        classes.add("com.valvifen.alberio.cfx.alarm.AlarmHandler");
        classes.add("com.valvifen.alberio.cfx.communication.ICfxCommunication");
        classes.add("roboguice.activity.event.OnStopEvent");
        classes.add("android.os.Handler");
        classes.add("roboguice.context.event.OnStartEvent");
        classes.add("com.valvifen.alberio.cfx.persistent.CfxSharedPreferencesHelper_univeral");
        // Each fragment manager type is listed only when FragmentUtil reports that flavour of the
        // fragment API as present. One, both or neither may be added.
        if(FragmentUtil.hasNative) {
            classes.add("android.app.FragmentManager");
        }
        if(FragmentUtil.hasSupport) {
            classes.add("android.support.v4.app.FragmentManager");
        }
    }

    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> observesByAnnotation) {
        Map<String, Set<String>> observesByClass;
        Set<String> observes;

        // Same get-or-create step as for Inject, here under the Observes annotation.
        if (null == (observesByClass = observesByAnnotation.get("roboguice.event.Observes"))) {
            observesByAnnotation.put("roboguice.event.Observes", observesByClass = new HashMap<>());
        }

        observes = new HashSet<>();
        // Entries take the form methodName:fully.qualified.EventType. For example, startListen is
        // registered for roboguice.context.event.OnStartEvent, and stopListen for
        // roboguice.activity.event.OnStopEvent.
        observes.add("startListen:roboguice.context.event.OnStartEvent");
        observes.add("stopListen:roboguice.activity.event.OnStopEvent");
        // As with fields, this put overwrites any observer set already recorded for AlarmHandler.
        observesByClass.put("com.valvifen.alberio.cfx.alarm.AlarmHandler", observes);
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> observesByAnnotation) {
    }
}
