/*
 * Does what Android does for services: service() creates one live instance per class and keeps it.
 * bindScreenServices hands their binders to the shadow application, so the screens' bindService
 * calls connect. startServices drains Robolectric's queue of started services, skips binds, and
 * sends each real start to the live instance with a rising start id. stop destroys an instance and
 * forgets it, so the next call builds a new one.
 */
package com.CalviZa.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part, which Robolectric leaves to the test: it runs the services the app starts
 * and binds, one live instance per class, as Android does.
 */
class Host {
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	// The intents the app binds with and never starts with
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	// Every intent the app started a service with
	final List<Intent> started = new ArrayList<>();
	private Intent last;
	/**
	 * Start ids rise over the Host's whole life and begin at 1.
	 */
	private int startId;

	<S extends Service> S service(Class<S> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			// The service is created but not started; it stays until stop.
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Lets bindService with this intent connect to the service, through its LocalBinder. */
	private void bindable(Class<? extends Service> type, Intent intent) {
		// The binder is taken from onBind once, at registration.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(RuntimeEnvironment.getApplication(), type), service(type).onBind(intent));
	}

	/** Makes the audio and cache services bindable as the screens bind them. */
	AudioService bindScreenServices() {
		Context app = RuntimeEnvironment.getApplication();
		Intent cache = new Intent(app, AudioCacheService.class);
		Intent start = new Intent("com.CalviZa.sansinternet.audio.action.START", null, app, AudioService.class);
		bindable(AudioCacheService.class, cache);
		bindable(AudioService.class, start);
		// The PLAY intent can be bound but is left out of bindOnly, so a PLAY start is still run.
		bindable(AudioService.class, new Intent("com.CalviZa.sansinternet.audio.action.PLAY", null, app, AudioService.class));
		bindOnly.add(new Intent.FilterComparison(cache));
		bindOnly.add(new Intent.FilterComparison(start));
		return service(AudioService.class);
	}

	/**
	 * Starts every service the app asked to start since the last call, in order. Robolectric lists
	 * each bindService there too: a bind-only intent, or the intent just started, is no start.
	 */
	void startServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			// The last intent is checked by reference, so only the very object seen just before is
			// skipped. bindOnly is checked by filter, so any intent with the same action, data and
			// component as a bind intent is skipped, whatever its extras.
			boolean bind = intent == last || bindOnly.contains(new Intent.FilterComparison(intent));
			last = intent;
			if (bind)
				continue;
			started.add(intent);
			// Each started intent must name its component.
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type);
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		}
	}

	void stop(Class<?> type) {
		// The class must be running; the next service call for it builds a new instance.
		running.remove(type).destroy();
	}
}
