/*
 * Adapts RoboGuice's activity lifecycle to AppCompatActivity. onCreate fetches the context
 * injector and its EventManager, injects this activity's members, then fires OnCreateEvent. Start,
 * stop and destroy events go through the same EventManager, and onDestroy tears the manager and
 * the injector down again. Subclasses therefore see injected fields in their own onCreate.
 * scopedObjects serves the RoboContext scope for this activity.
 */
package com.valvifen.alberio.roboguicehelper;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * RoboGuice's RoboActivity on an AppCompatActivity: members are injected before onCreate, and the
 * context EventManager gets the lifecycle events that observers such as AlarmHandler listen to.
 */
public class RoboAppCompatActivity extends AppCompatActivity implements RoboContext {

    protected EventManager eventManager;
    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    /**
     * Never read: being injected is what makes the listener honour @ContentView on OnCreateEvent.
     */
    @Inject
    ContentViewListener ignored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so that injected fields are set by the time a
        // subclass's onCreate body runs. OnCreateEvent is fired only after super.onCreate.
        final RoboInjector injector = RoboGuice.getInjector(this);
        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        eventManager.fire(new OnCreateEvent<Activity>(this, savedInstanceState));
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent<Activity>(this));
    }

    @Override
    protected void onStop() {
        // The event goes out before super.onStop, and the finally makes sure super.onStop still
        // runs if an observer throws.
        try {
            eventManager.fire(new OnStopEvent(this));
        } finally {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The nested finally blocks keep the order: event first, then eventManager and injector
        // teardown, then super.onDestroy. Each later step still runs when an earlier one throws.
        try {
            eventManager.fire(new OnDestroyEvent<Activity>(this));
        } finally {
            try {
                eventManager.destroy();
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
