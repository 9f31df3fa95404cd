package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a new map, registers it under the file's
 * name (AudioCacheService.putCacheMap) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with the filename, passing the request's MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService implements AudioCacheMap.Cancel {
	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298726.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app298726.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast";

	/**
	 * Set when the service is destroyed; a load still running then stops between items.
	 */
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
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
		try {
			AudioCacheMap map = load(this, filename, this);
			if (map != null) {
				AudioCacheService.putCacheMap(filename, map);
				result = ".LOADED";
			} else {
				result = ".CANCELLED";
			}
		} catch (FileNotFoundException ex) {
			result = ".FILE_NOT_FOUND";
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A new map read from the named file, or null when cancelled. A missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap load(Context context, String filename, AudioCacheMap.Cancel cancel) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getBufferSize(), null);
		InputStream in = context.openFileInput(filename);
		try {
			return map.read(in, cancel) ? map : null;
		} finally {
			in.close();
		}
	}
}
