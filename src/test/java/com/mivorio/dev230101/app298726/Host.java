package com.mivorio.dev230101.app298726;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part that Robolectric leaves out: it delivers started services' intents to
 * the service classes they name (one instance a class, as while a service lives), connects the
 * bound services through their own onBind, decodes media as a device's codecs would, and has its
 * external storage mounted.
 * Each Host is a new process: create it before the activity starts; it ends the earlier one.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Service> services = new HashMap<>();
	private final List<Service> created = new ArrayList<>();
	private static Host running;
	private final List<Intent> bindIntents = new ArrayList<>();
	private static final int NO_ID = Integer.MIN_VALUE;
	private int startId;

	Host() throws InterruptedException {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (running != null) {
			running.end();
		}
		running = this;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process: no receivers of an earlier test's activities.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		bind(new Intent("com.mivorio.dev230101.app298726.soundboard.action.START", null, app, SoundboardService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	/**
	 * Ends this process: its services' workers and its AsyncTasks finish the work they are on (a
	 * thread can't be killed) and take no more, the main thread runs what they posted while the
	 * app's static state is still theirs, and then that state starts anew.
	 */
	private void end() throws InterruptedException {
		for (Service service : created) {
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				looper.quit();
				looper.getThread().join(30000);
			}
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		while (((tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty()) && (System.currentTimeMillis() < end)) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Audio33103_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "instances").clear();
	}

	/**
	 * Connects a bindService call with this intent to its service's onBind.
	 */
	private void bind(Intent intent) {
		Service service = service(serviceClass(intent));
		bindIntents.add(intent);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	private static Class<? extends Service> serviceClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * The running instance of a service class, created on first use.
	 */
	<T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
			created.add(service);
		}
		return serviceClass.cast(service);
	}

	/**
	 * Robolectric lists a bind among the started services; a bind starts no command.
	 */
	private boolean isBind(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main thread's due work and delivers started services' intents until neither is left.
	 */
	void pump() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				busy = true;
				if (!isBind(intent)) {
					deliver(intent);
				}
			}
		}
	}

	/**
	 * A service that calls stopSelf() while it takes a start command is destroyed, as the system
	 * does; stopSelf(startId) from an IntentService's worker leaves it running.
	 */
	private void deliver(Intent intent) {
		Service service = service(serviceClass(intent));
		ShadowService shadow = shadowOf(service);
		ReflectionHelpers.setField(shadow, "selfStopped", false);
		ReflectionHelpers.setField(shadow, "stopSelfId", NO_ID);
		service.onStartCommand(intent, 0, ++startId);
		if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == NO_ID)) {
			services.remove(service.getClass().getName());
			service.onDestroy();
		}
	}

	/**
	 * Pumps until the condition holds (true) or the time runs out (false); background threads
	 * such as IntentService workers run meanwhile.
	 */
	boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}
}
