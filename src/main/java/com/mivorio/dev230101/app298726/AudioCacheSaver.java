package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the request's FILENAME (AudioCacheService.putCacheMap) to that
 * file in the app's files folder, and broadcasts SAVED, CANCELLED or ERROR with the filename.
 * It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService implements AudioCacheMap.Cancel {
	static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298726.extra.FILENAME";
	private static final String BROADCAST = "com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast";
	private static final String CHANNEL_ID = "audio_cache";

	/**
	 * Set when the service is destroyed; a save still running then stops between items.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon, so this
		// runs on arrival, not when the worker reaches the request.
		showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = ".ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			try {
				result = save(this, filename, map, this) ? ".SAVED" : ".CANCELLED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Writes the map to a temporary file and puts it in place of the named file only once whole,
	 * so a cancelled or failed save keeps the last good file. Returns false when cancelled.
	 */
	static boolean save(Context context, String filename, AudioCacheMap map, AudioCacheMap.Cancel cancel) throws IOException {
		String partName = filename + ".part";
		File part = context.getFileStreamPath(partName);
		boolean saved = false;
		try {
			OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE);
			try {
				saved = map.write(out, cancel);
			} finally {
				out.close();
			}
			if (saved && !part.renameTo(context.getFileStreamPath(filename))) {
				saved = false;
				throw new IOException("Unable to replace " + filename);
			}
		} finally {
			if (!saved) {
				part.delete();
			}
		}
		return saved;
	}

	/**
	 * Puts the service in the foreground with a small notification on the cache's channel,
	 * creating the channel when AudioCacheService has not yet.
	 */
	static void showNotification(Service service) {
		NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (notificationManager.getNotificationChannel(CHANNEL_ID) == null)) {
			notificationManager.createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
		service.startForeground(R.id.audio_cache_notification, notification);
	}
}
