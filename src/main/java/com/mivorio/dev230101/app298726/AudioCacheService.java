/*
 * Keeps a map of cached audio items, keyed by source URI, for the cache file named by
 * currentFilename. It hands the slow work to helper services: FileDownloader fetches files,
 * AudioCacheSaver and AudioCacheLoader write and read maps, and AudioCacheUpdater records a
 * download in a cache file that is not active. Requests come in as intents through onStartCommand
 * or as calls on the bound interface. Results return as local broadcasts to four inner receivers,
 * which update the active map, the pending-download set and the foreground download count, then
 * send this service's own broadcasts. Maps pass between steps through the static cacheMaps
 * registry under their file name. savingFilename and loadingFilename make a repeat request for a
 * save or load that is still running do nothing.
 */
package com.mivorio.dev230101.app298726;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheApi {
	
	/**
	 * Names the cache file whose map is active. Save and load intents fall back to it when they
	 * give no name, each download is tagged with it, and the receivers compare against it to
	 * decide whether a result belongs to this cache.
	 */
	String currentFilename = "";
	
	/**
	 * Passed to every AudioCacheMap this service creates, and exposed through getBufferSize.
	 */
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Not-found markers live in this private preferences file as booleans, under the key
	 * PREFIX_NOT_FOUND followed by the cache file name.
	 */
	private static final String PREFS_IDENTIFIER = "AudioCacheService";
	private static final String PREFIX_NOT_FOUND = "notfound_";
	
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Source URIs whose download was started here or reported as DOWNLOADING. It is created lazily
	 * and set back to null once it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * When set, it gets each item status change after the local broadcast has gone out.
	 */
	private Listener listener;
	/**
	 * Millisecond timestamps. lastSaveTime takes saveStartTime when a save is confirmed, and
	 * lastActivityTime moves on every status change or load; isCacheChanged compares the two.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastActivityTime;
	/**
	 * Each holds the name of the cache file whose load or save is running, or "" when idle.
	 * pendingLoadFilename holds a load to start once the running save ends, and is cleared when
	 * that load starts.
	 */
	private String loadingFilename;
	private String savingFilename;
	private String pendingLoadFilename = "";
	
	/**
	 * Number of downloads holding the foreground notification. showForegroundNotification raises
	 * it, terminal download results lower it, and it is clamped at zero.
	 */
	private int activeDownloads;
	
	/**
	 * Static, so it outlives a single service instance. It maps a cache file name to its
	 * AudioCacheMap, and putCacheMap creates it lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private static final String ChannelId = "audio_cache";
	
	/**
	 * Builds the download notification once and reuses it, so progress updates change only the
	 * text and the bar. setOnlyAlertOnce keeps repeated notify calls from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, ChannelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	static int getBufferSize() {
		return BUFFER_SIZE;
	}
	
	/**
	 * Creates the notification channel on Android O and later, where notifications need one. It
	 * then attaches itemListener to the active map and registers the four receivers with
	 * LocalBroadcastManager, so they only hear broadcasts from inside this process.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					ChannelId, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		// The field initializer already builds a map, so a new one is made here only when the
		// field is null or is the shared AudioCacheMap.DEFAULT.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
			cacheMap = new AudioCacheMap(BUFFER_SIZE, mapListener);
		}
		// Each status change in the map now reaches itemListener, which marks activity and
		// rebroadcasts it.
		cacheMap.statusListener = itemListener;
		
		if (downloaderReceiver == null) {
			// These actions are the ones FileDownloaderReceiver tests for; a receiver never sees
			// an action missing from its filter.
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts at "" rather than null, so no save counts as running; the equals checks
				// in startSaving and in the saver receiver compare against it.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts at "" so no load counts as running when loadCache is first called.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	
	/**
	 * Unregisters the receivers, saves under currentFilename if anything changed since the last
	 * confirmed save, then detaches both listeners. The map may still sit in the static registry
	 * after this instance is gone, and detaching stops it from calling back into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Routes each request by its action; START and SET_ITEM do nothing here. START_NOT_STICKY
	 * means the system does not recreate the service after killing it unless new intents are
	 * waiting.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the active cache file. If both are empty,
			// saveCache and loadCache ignore the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Defaults to false, so a save request forces a write unless it asks to save only when
			// something changed.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isCacheChanged()) {
				saveCache(filename);
			}
		}
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {
		}
		else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// Any autoplay PendingIntent passes through to startDownload; its boolean result is
			// not used here.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder around this service instance.
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Returns null for a null or empty name, or while the registry has not been created yet.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}
	/**
	 * A null map removes the entry for that name, and an empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * apply() writes the marker in the background, but the in-memory preferences see it at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_IDENTIFIER, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREFIX_NOT_FOUND + filename, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Returns false when the name is empty or no marker was ever written.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean markedNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_IDENTIFIER, MODE_PRIVATE);
			if (prefs != null) {
				markedNotFound = prefs.getBoolean(PREFIX_NOT_FOUND + filename, false);
			}
		}
		return markedNotFound;
	}
	
	private void saveIfChanged() {
		if (isCacheChanged()) {
			saveCache(currentFilename);
		}
	}
	/**
	 * Always saves the active map under the given name.
	 */
	void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}
	/**
	 * The intent carries only the file name; the map goes into the static registry under that name
	 * just before the saver starts. A repeat call for the save already running does nothing. A
	 * call for a different name replaces savingFilename, so only the newer save's result will
	 * match in the saver receiver. saveStartTime is kept for the confirmation step.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				intent.putExtra(EXTRA_FILENAME, filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				// ContextCompat calls startForegroundService on Android O and later and
				// startService on older versions.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	/**
	 * Starts AudioCacheLoader for the file unless a load of that same file is already running. If
	 * this was the queued load, the queue entry is cleared.
	 */
	void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename = "";
				}
			}
		}
	}
	private boolean isCacheChanged() {
		// Dirty means some activity happened after the last confirmed save started. lastSaveTime
		// only moves when the saver reports SAVED, not when a save is started.
		return lastActivityTime > lastSaveTime;
	}
	/**
	 * These four setters pass straight to the active map and do nothing when there is none. Status
	 * changes come back through itemListener.
	 */
	public void updateItem(String key, int progress, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.update(key, progress, status);
		}
	}
	public void setItemKeep(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setKeep(key, value);
		}
	}
	public void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	public void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
	/**
	 * Actions and extras for the local broadcasts this service sends to the rest of the app.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev230101.app298726.AudioCache.broadcast.STATUS_CHANGE";
	public static final String EXTRA_FILE = "com.mivorio.dev230101.app298726.extra.FILE";
	public static final String EXTRA_STATUS = "com.mivorio.dev230101.app298726.extra.STATUS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298726.AudioCache.broadcast.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298726.extra.ERROR_MESSAGE";
	/**
	 * Every item status change stamps lastActivityTime, which makes isCacheChanged true until a
	 * later save is confirmed. It then broadcasts the key and status and forwards the change to
	 * listener.
	 */
	private CacheApi.Listener itemListener = new CacheApi.Listener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the enum constant's name string.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	public static final String BROADCAST_DELETED = "com.mivorio.dev230101.app298726.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev230101.app298726.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev230101.app298726.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev230101.app298726.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_LOADED = "com.mivorio.dev230101.app298726.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev230101.app298726.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev230101.app298726.AudioCache.broadcast.CANCELLED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298726.extra.FILENAME";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app298726.extra.AUTOPLAY";
	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast with a
	 * localized message that contains the path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onDeleteResult(String fromUri, String path, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, path);
			}
			else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Makes the map registered for filename active. If none is registered, it registers a new
	 * empty map and starts loading the file. When the loader reports LOADED for the current file,
	 * this runs again with force true and finds the registered map. With force, the previous
	 * active map is merged into the found one first. Example: map A is active and map B is
	 * registered under "y"; selectCache("y", true) calls B.merge(A), then B becomes active and
	 * currentFilename becomes "y".
	 */
	void selectCache(String filename, boolean force) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(BUFFER_SIZE, mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(filename, cacheMap);
			loadCache(filename);
		}
		else {
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if (force && cacheMap != null) {
				if (map != cacheMap) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		// Both branches end with the named file as the active cache.
		currentFilename = filename;
	}
	/**
	 * Intent actions onStartCommand accepts; the last three are private to this service.
	 */
	public static final String ACTION_START = "com.mivorio.dev230101.app298726.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app298726.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev230101.app298726.AudioCache.action.DELETE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app298726.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app298726.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app298726.AudioCache.action.SET_ITEM";
	
	private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev230101.app298726.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app298726.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app298726.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app298726.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app298726.extra.AUTOPLAY_INTENT";
	
	/**
	 * Java runs field initializers in textual order, and mapListener's initializer comes earlier
	 * in the file, so it is already set when this map is built. onCreate attaches the status
	 * listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(BUFFER_SIZE, mapListener);
	/**
	 * Sends the source URI and the local path of a finished download.
	 */
	void broadcastDownloaded(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sent by startDownload when the file already exists and no download is needed.
	 */
	private void broadcastAlreadyInCache(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(String fromUri, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used for a save or load the helper service reported as cancelled.
	 */
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an empty file key and no message extra, for failures that have no text or key.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Creates the set on first use; adding a URI that is already present does nothing.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	/**
	 * False for a null URI or while no downloads are pending.
	 */
	boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	/**
	 * Every download calls startForeground with the same id, so one notification stands for all
	 * running downloads. The PROGRESS handler later notifies under that same id to update it.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Returns true when the URI is already pending, when it can be served from the cache, or when
	 * a download was started. It returns false with no map, with an empty URI, or with no
	 * connection. The cache is checked only when overwrite is false. An entry marked cached whose
	 * file is gone falls through to a new download.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (!overwrite && cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getPath(fromUri);
					File file = new File(toPath);
					if (file.exists()) {
						// Marks the item READY, reports the existing path and fires the autoplay
						// intent straight away, with no network use.
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
						broadcastAlreadyInCache(fromUri, toPath);
						if (autoplay && (autoplayIntent != null)) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
						return true;
					}
				}
				// Downloads start only when ConnectionUtils reports a connection; otherwise the
				// method returns false and the item status is left alone.
				if (ConnectionUtils.isConnected()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
					
					File folder = new File(cacheMap.getDirectory());
					// Makes sure the cache directory exists before the downloader writes into it.
					folder.mkdirs();
					// The new file name is stored in the map first, so getPath on the next lines
					// returns the target path that uses it.
					String filename = cacheMap.createFilename(fromUri);
					cacheMap.setFilename(fromUri, filename);
					Intent downloader = new Intent(this, FileDownloader.class);
					downloader.putExtra(EXTRA_FROM_URI, fromUri);
					downloader.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
					downloader.putExtra("com.mivorio.dev230101.app298726.extra.ACCEPT_HEADER", "audio/*");
					downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
					// Tags the download with the active cache file, so FileDownloaderReceiver can
					// tell later whether the result belongs to the cache that is active then.
					downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
					downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					// The overwrite argument only decides whether the cache check above is
					// skipped; the downloader always gets false.
					downloader.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> mimeTypeList = new ArrayList<>();
					mimeTypeList.add("text/html");
					downloader.putStringArrayListExtra("com.mivorio.dev230101.app298726.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
					// Each download started raises activeDownloads by one. Terminal broadcasts lower
					// it, and the service leaves the foreground when it reaches zero.
					showForegroundNotification(getNotificationBuilder()
							.setContentText("")
							.build());
					startService(downloader);
					// The URI is marked pending only after the downloader has been started.
					addPendingDownload(fromUri);
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * A plain download with no overwrite and no autoplay.
	 */
	public boolean requestDownload(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}
	/**
	 * The getters below return "", false or empty values when no map is active.
	 */
	public String getCacheDirectory() {
		String directory = "";
		if (cacheMap != null) {
			directory = cacheMap.getDirectory();
		}
		return directory;
	}
	public boolean containsItem(String fromUri) {
		boolean contains = false;
		if (cacheMap != null) {
			contains = cacheMap.contains(fromUri);
		}
		return contains;
	}
	public boolean isItemCached(String fromUri) {
		boolean cached = false;
		if (cacheMap != null) {
			cached = cacheMap.isCached(fromUri);
		}
		return cached;
	}
	public String getItemName(String fromUri) {
		String name = "";
		if (cacheMap != null) {
			name = cacheMap.getName(fromUri);
		}
		return name;
	}
	public String getItemPath(String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}
	/**
	 * Returns true whenever the item is marked cached, before the file deletion has finished. When
	 * the file exists, it is deleted on a FileDeleteTask, and on success the item loses its keep
	 * flag, goes back to READY and a DELETED broadcast goes out. When the file is already gone,
	 * the item is reset the same way with no broadcast.
	 */
	public boolean deleteItem(final String fromUri) {
		boolean cached = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.isCached(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									cacheMap.setKeep(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					}
					else {
						cacheMap.setKeep(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				cached = true;
			}
		}
		return cached;
	}
	/**
	 * Falls back to CacheItem.empty() when no map is active.
	 */
	public CacheItem getItem(String fromUri) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(fromUri);
		}
		else {
			item = CacheItem.empty();
		}
		return item;
	}
	
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app298726.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app298726.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app298726.extra.TOTAL_BYTES";
	/**
	 * Private key for the cache file name that startDownload tags downloads with and the updater
	 * reads back.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev230101.app298726.extra.AUDIO_CACHE_FILENAME";
	/**
	 * A result is handled when its download was tagged with the current cache file or its key is
	 * already in the active map. Results for other keys are ignored, except that a finished
	 * download tagged for another cache file is still passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean isSpecifiedCache = (cacheFilename != null && cacheFilename.equals(currentFilename));
			// Marks the item DOWNLOADING and adds it to the pending set, which also covers
			// downloads that startDownload did not start.
			if ("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isSpecifiedCache || cacheMap.contains(fromUri)) {
						String filename = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						addPendingDownload(fromUri);
						Intent downloading = new Intent();
						downloading.setAction(BROADCAST_DOWNLOADING);
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra(EXTRA_FROM_URI, fromUri);
						downloading.putExtra(EXTRA_TO_PATH, filename);
						localBroadcastManager.sendBroadcast(downloading);
					}
				}
			}
			// A plain if rather than else-if; the actions are different strings, so at most one
			// branch runs.
			if ("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isSpecifiedCache || cacheMap.contains(fromUri)) {
						String filename = intent.getStringExtra(EXTRA_TO_PATH);
						// A finished download is kept and marked DOWNLOADED before autoplay is
						// fired.
						cacheMap.setKeep(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the URI is removed from the pending set, since the removal
						// would make isPending false.
						boolean wasPending = isSpecifiedCache || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filename);
						// Only downloads counted when they started lower the count. At zero, the
						// cache is saved if it changed and stopForeground(true) removes the
						// notification.
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged for another cache file goes to AudioCacheUpdater with all
					// its original extras plus the cache name, key and path. Example: "b" is
					// tagged, "a" is active, and a's map already has the key. The item is updated
					// in a's map above, and the updater is also asked to record it in b.
					if (!isSpecifiedCache) {
						// the download belongs to another cache file; let the updater record it there
						String filename = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheFilename != null && cacheFilename.length() > 0) {
							if (fromUri != null && fromUri.length() > 0) {
								if (filename != null && filename.length() > 0) {
									Intent updater = new Intent("com.mivorio.dev230101.app298726.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										updater.putExtras(intent.getExtras());
									}
									updater.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
									updater.putExtra("com.mivorio.dev230101.app298726.extra.KEY", fromUri);
									updater.putExtra("com.mivorio.dev230101.app298726.extra.PATH", filename);
									ContextCompat.startForegroundService(AudioCacheService.this, updater);
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isSpecifiedCache || cacheMap.contains(fromUri)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						// Keeps only the part after the last slash, or after the last backslash if
						// there is no slash. For example, "/music/cache/song.mp3" becomes
						// "song.mp3", and a path with neither character is used as it stands.
						String filename = "";
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (path != null) {
							filename = path;
							int i = filename.lastIndexOf('/');
							if (i < 0) {
								i = filename.lastIndexOf('\\');
							}
							if (i >= 0) {
								filename = filename.substring(i + 1);
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isSpecifiedCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (isSpecifiedCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isSpecifiedCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);
						}
						else {
							broadcastError();
						}
						if (isSpecifiedCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Only a result for the save in savingFilename is handled; results from an older save whose
	 * name was replaced are ignored. Each of the three outcomes ends the save and starts any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// Confirms the save as of its start, so changes made while it ran still count.
					lastSaveTime = saveStartTime;
					Intent saved = new Intent();
					saved.setAction(BROADCAST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(saved);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles the results of AudioCacheLoader, in two modes. With the merge-and-delete extra,
	 * another cache file is folded into the active one. Otherwise a load is applied only when it
	 * is for the current cache file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// Merge mode: the map loaded under filename takes in the active map, becomes
					// active and is registered under currentFilename. The old file is deleted from
					// the app's private files directory, marked not found, and dropped from the
					// registry under its old name. Example: "a" is active and "old" is loaded;
					// map_old.merge(map_a) runs, registry["a"] becomes map_old, and the file "old"
					// is deleted.
					if (intent.getBooleanExtra("com.mivorio.dev230101.app298726.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = itemListener;
								if (map != cacheMap && cacheMap != null) {
									map.merge(cacheMap);
								}
								cacheMap = map;
								putCacheMap(currentFilename, cacheMap);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
										@Override
										public void onResult(boolean success) {
										}
									});
									deleteTask.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping activity makes the merged map count as changed, so the next
							// saveIfChanged writes it under the current name.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// force is true, so whatever the active map gathered while the load ran is
						// merged into the loaded map.
						selectCache(filename, true);
						if (filename.equals(pendingLoadFilename)) {
							pendingLoadFilename = "";
						}
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode, a missing file is only recorded, so isMarkedNotFound reports it
				// from then on; no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev230101.app298726.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors in merge mode are silent; only a failure of the running load is reported.
				if (!intent.getBooleanExtra("com.mivorio.dev230101.app298726.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater's results for downloads it recorded in a cache file that is not
	 * active. Only a URI still in the pending set lowers the download count. A saved result always
	 * produces a DOWNLOADED broadcast; a cancel or error only does the bookkeeping.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298726.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String filename = intent.getStringExtra("com.mivorio.dev230101.app298726.extra.PATH");
					// The autoplay flag and PendingIntent come from the original download extras,
					// which were copied onto the updater intent.
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filename);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(fromUri, filename);
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298726.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev230101.app298726.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298726.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
