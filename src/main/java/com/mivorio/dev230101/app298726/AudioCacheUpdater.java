package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. For SET_DOWNLOADED it
 * takes the map registered under AUDIO_CACHE_FILENAME, else that file's map (a new one when the
 * file doesn't exist), marks KEY kept and DOWNLOADED with the file at PATH, saves the map and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService implements AudioCacheMap.Cancel {
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev230101.app298726.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app298726.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.mivorio.dev230101.app298726.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev230101.app298726.extra.PATH";
	private static final String BROADCAST = "com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast";

	/**
	 * Set when the service is destroyed; an update still running then stops between items.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, as the saver is.
		AudioCacheSaver.showNotification(this);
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
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			String key = intent.getStringExtra(EXTRA_KEY);
			String path = intent.getStringExtra(EXTRA_PATH);
			String result = ".ERROR";
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
				if (map == null) {
					try {
						map = AudioCacheLoader.load(this, cacheFilename, this);
					} catch (FileNotFoundException ex) {
						map = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
					}
				}
				if (map == null) {
					result = ".CANCELLED";
				} else {
					map.setFilename(key, new File(path).getName());
					map.setKeep(key, true);
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					result = AudioCacheSaver.save(this, cacheFilename, map, this) ? ".SAVED" : ".CANCELLED";
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			Intent broadcast = new Intent(BROADCAST + result);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
