package com.CalviZa.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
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
	// Every intent the app started a service with
	final List<Intent> started = new ArrayList<>();
	private int startId;

	<S extends Service> S service(Class<S> type) {
		ServiceController<? extends Service> controller = running.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			running.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Makes the service bindable, so the app's bindService connects to it through its LocalBinder. */
	<S extends Service> S bindable(Class<S> type) {
		S service = service(type);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(new Intent()));
		return service;
	}

	/** Starts every service the app asked to start since the last call, in order. */
	void startServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			started.add(intent);
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type);
			running.get(type).withIntent(intent).startCommand(0, ++startId);
		}
	}

	void stop(Class<?> type) {
		running.remove(type).destroy();
	}
}
