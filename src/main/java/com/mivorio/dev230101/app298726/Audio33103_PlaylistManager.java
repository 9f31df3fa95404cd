/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome through in-process broadcasts. onHandleIntent
 * dispatches by action. A load reads a file through a PlaylistLoader and checks its age, an
 * expansion builds a new playlist from four string-array resources through a PlaylistExpander, and
 * a save writes a playlist out through a loader. The latest playlist lives in a static field that
 * other components read. Each status change is also written to shared preferences, so the static
 * query methods can follow progress without a service instance, while cancel intents are acted on
 * in onStartCommand.
 */
package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio33103_PlaylistManager extends IntentService {
	/**
	 * These action strings pick the branch in onHandleIntent; ACTION_CANCEL is also acted on
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.CANCEL";

	/**
	 * These keys are shared by request intents and outgoing broadcasts; the resource-id extras
	 * read as 0 when a request leaves them out.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app298726.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298726.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev230101.app298726.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app298726.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app298726.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app298726.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app298726.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app298726.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app298726.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These actions are sent only through the LocalBroadcastManager, so receivers must register
	 * with that manager to get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.ERROR";

	/**
	 * getStatus reads this preferences file and putStatusPref writes it, so components outside the
	 * service share one status value.
	 */
	private static final String prefsName = "com.mivorio.dev230101.app298726.Audio33103.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	// Max age is normally 24 hours
	static final long defaultMaxAge = 86400000L;

	// Most recently loaded or expanded playlist, shared with the rest of the app
	private static Playlist currentPlaylist;

	/**
	 * onStartCommand and onDestroy write these on the main thread while onHandleIntent reads them
	 * on the worker thread, and volatile makes those writes visible across the two threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;


	public Audio33103_PlaylistManager() {
		super("Audio33103_PlaylistManager");
	}

	// Builds an intent that can be used to start this service with a load request
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio33103_PlaylistManager.class);

		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a file of
		// any age; the 24-hour default applies only when the extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns a playlist only when the loader finished without a cancel, did not stop, and its
	 * timestamp is within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged after a cancel or stop.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		boolean ageOK = false;
		Playlist result = null;

		// Stored in the field so that a cancel in onStartCommand or onDestroy can reach the loader
		// while load() is still running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled()) {
					if (loader.state != Playlist.PlaylistLoader.State.STOPPED) {
						// Example: with maxAge 86400000 and a file stamped 3600000 ms before now,
						// the age is 3600000 and is accepted; a stamp 1000 ms in the future gives
						// an age of -1000, and the result is STALE.
						long age = now - loader.timestamp;

						if (maxAge > 0) {
							if (age >= 0 && age <= maxAge)
								ageOK = true;
						} else
							ageOK = true;

						if (ageOK) {
							result = new Playlist(loader, this);

							setStatus(PlaylistStatus.FRESH);

							// Let AudioService know that a playlist has just been loaded
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component whether or not the service is
	 * running. It returns UNKNOWN if nothing has been written yet; a stored name must match a
	 * PlaylistStatus constant, because valueOf throws on any other name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * Another component can install a playlist here, and later expand and save requests work on
	 * it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to the
	 * ERROR_SAVING path. Either outcome is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader field is replaced, so onDestroy leaves this save
			// loader running.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					saved = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the instance field, which broadcasts report, and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS_PREF_KEY, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask a busy loader to stop, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Only a loader that is still PENDING or RUNNING is flagged; a finished or stopped
			// loader keeps its state.
			if (loader.state == Playlist.PlaylistLoader.State.PENDING || loader.state == Playlist.PlaylistLoader.State.RUNNING)
				loader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;
		}

		// Ask a busy expander to stop
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING)
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOADING is written first, so isLoadingOrExpanding reports true while the file is
			// read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Default max age is 24 hours
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist came back. The expander check also catches a cancel on an expander
					// left over from an earlier expansion in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Remember to store object reference so everything maintains access
						currentPlaylist = playlist;

						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(playlistIntent);
					} else {
						// Playlist could not be loaded; report the current status
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// This status is whatever loadPlaylist left: for example STALE for an old
						// file, NOT_FOUND, or still LOADING when the loader stopped.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(errorIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy, so the expansion works on one reference even if setCurrentPlaylist
				// replaces the static field in the meantime.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (oldPlaylist != null) {
					// The original id is kept for the error broadcasts sent after the expansion.
					String origId = oldPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = (!"".equals(saveFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						// Reported once: no expander ran, so the checks below would report an error.
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The new expander takes the old playlist's id and title, and the
							// remaining metadata is copied across below.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Expand the old playlist and store the new one
								expander.description = oldPlaylist.description;
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;

								// expand receives the four arrays read from the resource ids given
								// in the request.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// A cancel sent through onStartCommand during expand() shows up here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Let AudioService know that the old playlist has just been expanded
						AudioService.onPlaylistExpanded(oldPlaylist);

						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Remember to store object reference so everything maintains access
						currentPlaylist = newPlaylist;

						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(playlistIntent);

						// The save runs after the expanded broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then a saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds at this moment; a null playlist leads to
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action))
				// The actual cancellation request is handled and actioned by onStartCommand()
				;
		}
	}

	/**
	 * The broadcast always carries the current status name, so receivers can tell which step
	 * failed. The filename and the id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a job already
	 * running on the worker thread. The super call still queues the cancel intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCEL_REQUESTED;

				if (expander != null)
					expander.cancel();

				// Shut down the service immediately
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * These static queries go only by the last persisted status, so they can report a state left
	 * by a service that is no longer running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	public static String getPrefsName() {
		return prefsName;
	}

	/**
	 * True while the manager holds a playlist that a load or an expansion is still working on; its
	 * result then arrives as a broadcast.
	 */
	static boolean hasPlaylist(ContextWrapper context) {
		// Both conditions are needed: a playlist held while the status is FRESH or EXPANDED still
		// gives false.
		return (currentPlaylist != null) && isLoadingOrExpanding(context);
	}

	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist installs a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
