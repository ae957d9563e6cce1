/*
 * Test helper that stands in for the system: it keeps one instance per service class, hands
 * AudioService's binder to bindService, and pumps both the main looper and the started-service
 * queue. settle delivers queued intents synchronously on the test thread. await repeats settle
 * while letting real time and looper time pass, and open builds an activity and settles after it.
 * AppHost must be created before anything binds AudioService, because the binding is registered in
 * the constructor.
 */
package com.fo4.fifaonline4soundtrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of the Android system for the tests: one instance of each service, the intents
 * the app starts delivered to them, AudioService bound to whoever binds it, and the main looper
 * run until the app is idle.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	AppHost() {
		// Every data source reports a 3000 ms duration and no preparation delay, so players
		// prepare without real media.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// AudioService is created first so its binder exists for the bind registration below.
		audio = (AudioService)service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
	}

	@SuppressWarnings("unchecked")
	Service service(String className) {
		Service service = services.get(className);
		if(service == null) {
			try {
				// Only create() is called here; start commands come from settle.
				service = Robolectric.buildService((Class<? extends Service>)Class.forName(className)).create().get();
			} catch(ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/**
	 * Delivers every started service intent and runs the main looper until nothing is left.
	 */
	void settle() {
		// At most 200 rounds, so services that keep starting one another fail the test instead of
		// looping forever.
		for(int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if(intent == null) {
				return;
			}
			Service service = service(intent.getComponent().getClassName());
			if(service instanceof IntentService) {
				try {
					// onHandleIntent is protected, so it is called by reflection on the test
					// thread rather than on an IntentService worker.
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} catch(ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			} else {
				// Each delivery gets the next start id, counting from 1.
				service.onStartCommand(intent, 0, ++startId);
			}
		}
		throw new AssertionError("the app never settles");
	}

	/**
	 * Settles until the condition holds, for work done on other threads (HTTP, downloads).
	 */
	void await(java.util.function.BooleanSupplier condition) {
		long end = SystemClock.uptimeMillis() + 10000;
		while(true) {
			settle();
			if(condition.getAsBoolean()) {
				return;
			}
			if(SystemClock.uptimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {
				throw new AssertionError(e);
			}
			// The sleep lets worker threads progress; idleFor then advances the looper clock so
			// delayed posts fall due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		settle();
		return controller;
	}
}
