/*
 * Shows a soundboard playlist in a RecyclerView, plays its tracks through a bound playback service
 * and keeps their download state in step with a bound audio cache service. The playlist is loaded
 * or built by Audio33103_PlaylistManager: requests go out as service intents, answers come back as
 * local broadcasts, and the playlist object itself moves through the manager's static
 * current-playlist slot. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and unregisters,
 * so the two must stay paired. Row context menus set a track as a ringtone, notification or alarm
 * sound after the settings and storage permission steps, share it, show a track info dialog, or
 * start, cancel and delete downloads.
 */
package com.mivorio.dev230101.app298726;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's item-click and
 * context-menu listener, so row taps arrive at onItemClick and row long-presses at
 * onCreateItemContextMenu.
 */
public class Audio33103 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Registered in onStart for five playback-service actions and unregistered in onStop, so it
	 * only receives while the activity is started; it refreshes rows, the seek bar and the title
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			// isPlayingThisPlaylist is also false while the service is unbound or the playlist has
			// not been built yet, so broadcasts that arrive before then are dropped as well.
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are ignored.
				return;
			}

			// A state change can move the playing marker to any row, so every row is rebound
			// rather than a single one.
			if ("com.mivorio.dev230101.app298726.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev230101.app298726.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Falls back to 0 when the extra is missing; the same value drives both the
					// bar and the formatted time label, so the two never disagree.
					int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app298726.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev230101.app298726.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev230101.app298726.broadcast.TRACK_CHANGED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev230101.app298726.broadcast.ERROR".equals(action)) {
				// setTitleText also stores the message in statusText, so the error is saved in
				// onSaveInstanceState and shown again after recreation.
				String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app298726.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev230101.app298726.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ignore
			} else {
				if ("com.mivorio.dev230101.app298726.SetRingtoneService.ERROR".equals(action)) {
					// ignore
				}
			}
		}
	}

	/**
	 * Handles the answers to the LOAD, EXPAND and SAVE requests sent to
	 * Audio33103_PlaylistManager; the broadcasts carry no playlist, so the receiver reads it back
	 * through getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			boolean shouldResumePlayback = false;
			final Playlist.RepeatMode repeatModeToSet;
			final Playlist.ShuffleMode shuffleModeToSet;
			Playlist playlistFromManager;
			String action = intent.getAction();

			if ("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The new playlist object is handed to the service only when the service has no
				// playlist or already plays this same playlist, so a different playlist that is
				// playing is not replaced.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					shouldResumePlayback = true;
				}

				// The modes are read before `playlist` is reassigned, so any fallback in
				// getRepeatMode sees the previous playlist rather than the freshly loaded one.
				repeatModeToSet = getRepeatMode();
				shuffleModeToSet = getShuffleMode();

				playlistFromManager = Audio33103_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;

					// The loaded playlist takes over the current modes.
					playlist.repeatMode = repeatModeToSet;
					playlist.shuffleMode = shuffleModeToSet;

					// Moves the service's current track and playback position onto the loaded
					// object before the view and file are updated.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					// Writes the playlist back through the manager so the file holds the modes
					// just applied to it.
					savePlaylist();

					// shouldResumePlayback is only set when audioService was non-null, so the
					// dereference below cannot hit a null service from this path.
					if (shouldResumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved data exists; expand now.
				expandPlaylist();
			} else if ("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for a loaded playlist: only adopt the expanded playlist on the
				// service if it is idle on playlists or playing this one.
				if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
					shouldResumePlayback = true;
				}

				repeatModeToSet = getRepeatMode();
				shuffleModeToSet = getShuffleMode();

				playlistFromManager = Audio33103_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;

					// The expanded playlist takes over the current modes.
					playlist.repeatMode = repeatModeToSet;
					playlist.shuffleMode = shuffleModeToSet;

					// No savePlaylist here: expandPlaylist asks the manager to save after
					// expanding through its SAVE_AFTER_EXPANDING extra.
					syncPlaylistWithService(playlist);

					refreshPlaylistView();

					if (shouldResumePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Stops the spinner started by expandPlaylist, even when the manager returned no
				// playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore.
			} else if ("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING ends
				// the spinner; other errors leave it running.
				String statusName = intent.getStringExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist entry in the cache with the files on disk and with what the
	 * playback service is doing, off the main thread. It is started by cacheConnection once the
	 * shared cache is selected and cancelled in onStop; it reports whether any entry changed, so
	 * the list is redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean dirty = false;

			// With no playlist or no bound cache service nothing is checked and the task reports
			// no change.
			if ((playlist != null) && (cacheService != null)) {
				String state = Environment.getExternalStorageState();

				// A read-only mount counts as available because this task only tests whether
				// cached files exist and never writes them.
				boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

				boolean networkAvailable = ConnectionUtils.isConnected();

				if (audioService != null) {
					// When another playlist is playing, the current track is the empty item, so no
					// row of this playlist can match the service's track.
					boolean thisPlaylistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
					AudioItem currentTrackOnMain = (thisPlaylistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty());

					// Sync the cache status of every item on the playlist.
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem itemOnPlaylist = playlist.getItem(i);

						if (itemOnPlaylist != null) {
							String address = itemOnPlaylist.uri;

							boolean isSameFile = false;
							// isSameFile compares the file names that AudioItem.getFileName
							// extracts from both uris, ignoring case, and stays false when either
							// uri is null.
							if ((currentTrackOnMain != null) && (itemOnPlaylist.uri != null) && (currentTrackOnMain.uri != null)) {
								isSameFile = AudioItem.getFileName(itemOnPlaylist.uri).equalsIgnoreCase(AudioItem.getFileName(currentTrackOnMain.uri));
							}

							// Entry rules: a kept entry whose file is gone loses its keep flag; a
							// DOWNLOADED entry is marked kept if its file exists and reset to NONE
							// if it does not. Entries not in the cache are left alone.
							if (cacheService.containsItem(address)) {
								CacheItem currentItem = cacheService.getItem(address);
								if (currentItem.keep) {
									if (!(storageAvailable && cachedFileExists(currentItem.fileName))) {
										// The kept file is gone; release it.
										cacheService.setItemKeep(address, false);

										dirty = true;
									}
								} else if (currentItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(currentItem.fileName)) {
										cacheService.setItemKeep(address, true);
									} else {
										// The downloaded file is missing.
										cacheService.setItemStatus(address, CacheItem.Status.NONE);
									}

									dirty = true;
								}

								// Queued downloads are re-requested only while online and only for
								// remote, non-live items. A PLAYING or STREAMING mark on any row
								// that is not the service's current track is set to STOPPED.
								CacheItem.Status status = currentItem.status;
								if (networkAvailable && (status == CacheItem.Status.QUEUED)) {
									if (itemOnPlaylist.isRemote() && !itemOnPlaylist.type.isLiveStream()) {
										cacheService.requestDownload(itemOnPlaylist.uri);
									}
								} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
										&& (!thisPlaylistIsPlaying || !isSameFile)) {
									cacheService.setItemStatus(address, CacheItem.Status.STOPPED);
									dirty = true;
								}
							}

							// The track playing on the service gets its current status.
							if (thisPlaylistIsPlaying && isSameFile) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(address, CacheItem.Status.STREAMING);
									} else {
										cacheService.setItemStatus(address, CacheItem.Status.PLAYING);
									}
									dirty = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(address, CacheItem.Status.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the keep and downloaded checks run;
					// play-state marks are left as they are.
					int size = playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem itemOnPlaylist = playlist.getItem(i);

						if (itemOnPlaylist != null) {
							String address = itemOnPlaylist.uri;

							if (cacheService.containsItem(address)) {
								CacheItem existingItem = cacheService.getItem(address);
								if (existingItem.keep) {
									if (!(storageAvailable && cachedFileExists(existingItem.fileName))) {
										// The kept file is gone; release it.
										cacheService.setItemKeep(address, false);

										dirty = true;
									}
								} else if (existingItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(existingItem.fileName)) {
										cacheService.setItemKeep(address, true);
									} else {
										// The downloaded file is missing.
										cacheService.setItemStatus(address, CacheItem.Status.NONE);
									}

									dirty = true;
								}
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dirty) {
			// A cancelled task or one that changed nothing skips the redraw.
			if ((!isCancelled()) && (dirty) && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean hasShownIntro = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate; stays -1 when the
	 * class is not listed. Used for the activity title in share text.
	 */
	int activityIndex = -1;

	/**
	 * Text of the track info dialog; filled by setTrackInfo or the fetch callbacks, shown by
	 * onPrepareDialog, and saved and restored across recreation.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; a non-null value restored
	 * in onCreate counts as a pending info dialog.
	 */
	AudioItem trackInfoItem;
	int trackScrollY;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True while the info dialog is on screen; the OK button and cancel clear it, and it decides
	 * whether the dialog's scroll offset is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * Set from Playlist.isExpandable; only expandable playlists are saved in onStop and reloaded
	 * or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether the refresh menu item is kept in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts it once the item is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Compared against a stream uri in isNewHtml; a live stream whose uri equals it skips the
	 * listener-stats fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause; while set, onDestroy and
	 * onUserLeaveHint do not stop playback.
	 */
	private boolean retainingInstance;

	/**
	 * Set by playerConnection and cleared in onDestroy; most methods check it for null because the
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private Playlist playlist;

	private boolean pendingAutoPlay;
	/**
	 * Stops onStart and playTrack from binding twice before the connection callback arrives;
	 * onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested;

	/**
	 * Display rotation at creation; onPause compares it with the current rotation to tell a
	 * rotation apart from leaving the screen.
	 */
	private int initialRotation = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private View trackInfoView;

	private int toolbarColor;
	private int customColor = -536870913;
	private int customTextColor = -536870913;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; playTrack binds only when
	 * it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Decide which context menu entries are offered and acted on; share is off, so share entries
	 * are not added.
	 */
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = false;

	private boolean shareMenuShown = false;

	/**
	 * Flipped on each run of blinkTask, which shows the current-time label on one run and hides it
	 * on the next.
	 */
	private boolean textVisible = false;
	/**
	 * Created with the activity, so its posts run on the main thread; the info fetch callbacks use
	 * it to touch dialogs from background threads.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track requested through the "AutoPlayTrack" intent extra, -1 for none; consumed once, either
	 * when the service connects or in refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text put in the title view, kept so onCreate can show it again after recreation.
	 */
	private String statusText;

	private CacheApi pendingLoader;
	private boolean cacheBound;
	/**
	 * Set on cache connection, cleared in onStop; the context menu actions fall back to starting
	 * AudioCacheService with intents while it is null.
	 */
	private AudioCacheService cacheService;
	private Audio33103.CacheSyncTask cacheTask;

	/**
	 * Refresh menu item used for the spinner; null until onCreateOptionsMenu runs, and null when
	 * no refresh action is needed.
	 */
	private MenuItem refreshItem;

	/**
	 * The set-as request kept across the permission dialog and the system settings screen: 1
	 * ringtone, 2 notification, 3 alarm, and -1 for none. The type also serves as the permission
	 * request code.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	/**
	 * On connect, adopts the service's copy when it already holds this same playlist, hands our
	 * playlist over when the service has none, and leaves a different playing playlist untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceObj) {
			// The binder exposes the service through serviceReference; the null check below covers
			// a reference that returns null.
			audioService = (AudioService) ((ServiceBinder) serviceObj).serviceReference.get();
			serviceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like none, so ours is handed over.
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// Prefer the service's copy of this playlist.
						playlist = currentPlaylist;

						audioService.playerType = 1;

						// Auto play is turned off on the service so adopting or handing over a
						// playlist does not start playback by itself.
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					audioService.setAutoPlay(false);
				}

				// A requested track wins over pendingAutoPlay and returns early, so track 0 is not
				// started on top of it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, makes the shared cache file current, asks for this activity's own cache file to
	 * be merged into it, and then starts CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceObj) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceObj).serviceReference.get();
			cacheBound = true;

			// Select the shared cache file, saving the one currently in memory first.
			{
				String fetchFilename = "audio_cache.dat";

				if (fetchFilename.length() > 0) {
					if (cacheService.cacheMap != null) {
						// Switching from another loaded cache first stores its map with
						// putCacheMap and saves it under its own name, so its entries are not
						// lost.
						if (!fetchFilename.equals(cacheService.currentFilename)) {
							if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
								cacheService.selectCache(fetchFilename, true);
							} else {
								AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
								cacheService.saveCache(cacheService.currentFilename);
								cacheService.selectCache(fetchFilename, false);
							}
						}
					} else {
						cacheService.selectCache(fetchFilename, false);
					}
				}
			}

			// Merge this activity's own cache file into the shared one.
			{
				String mergeFilename = "Audio33103_cache.dat";

				// The merge is skipped when the service has marked the file as not found or when
				// it is already the current cache file; the loader is asked to delete it after
				// merging.
				if ((mergeFilename.length() > 0)
						&& !AudioCacheService.isMarkedNotFound(cacheService, mergeFilename)
						&& !mergeFilename.equals(cacheService.currentFilename)) {
					Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
					loaderIntent.putExtra("com.mivorio.dev230101.app298726.extra.FILENAME", mergeFilename);
					loaderIntent.putExtra("com.mivorio.dev230101.app298726.extra.MERGE_AND_DELETE", true);
					cacheService.startService(loaderIntent);
				}
			}

			// Started here so the sync reads the cache selected above.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The cache service reference stays set until onStop clears it.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (textVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Copies the service's position to the seek bar and time label and reposts itself every 1000
	 * ms while the service is playing; once playback stops it is not posted again. A position of
	 * -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int realPosition = audioService.getCurrentPosition();
					if (realPosition != -1) {
						seekBar.setProgress(realPosition);

						setCurrentTimeText(TimeFormatter.format(realPosition));
					} else {
						seekBar.setProgress(realPosition);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title, then artist, album and year in parentheses, then the uri
	 * if it can be shared, all wrapped in R.string.listening_to. Without a title only the uri is
	 * used; a null item formats an empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artistName = item.artist;
				String albumName = item.album;
				String trackYear = item.year;

				String containingRecord = title;

				boolean hasArtist = false;
				if ((artistName != null) && (artistName.length() > 0)) {
					hasArtist = true;
				}

				boolean hasAlbum = false;
				if ((albumName != null) && (albumName.length() > 0)) {
					hasAlbum = true;
				}

				boolean hasYear = false;
				if ((trackYear != null) && (trackYear.length() > 0)) {
					hasYear = true;
				}

				// Append artist, album and year in parentheses when present.
				if (hasArtist || hasAlbum || hasYear) {
					containingRecord += " (";
					// Example: title "Rain", artist "Ann", no album, year "1999" gives "Rain (Ann,
					// 1999)"; with only album "Sky" it gives "Rain (Sky)".
					if (hasArtist) {
						containingRecord += artistName;
						if (hasAlbum) {
							containingRecord += ", " + albumName;
						}
						if (hasYear) {
							containingRecord += ", " + trackYear;
						}
					} else {
						if (hasAlbum) {
							containingRecord += albumName;
							if (hasYear) {
								containingRecord += ", " + trackYear;
							}
						} else {
							if (hasYear) {
								containingRecord += trackYear;
							}
						}
					}
					containingRecord += ")";
				}

				if (item.hasShareableUri()) {
					if (containingRecord.length() > 0) {
						containingRecord += " ";
					}
					containingRecord += item.uri;
				}

				listeningTo = containingRecord;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					listeningTo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Runs a set-as request once storage write permission is granted. Without it, the rationale
	 * dialog or a direct permission request is shown, and onRequestPermissionsResult continues
	 * with the stored item. With it, the type is mapped to a RingtoneManager constant and the
	 * pending request is cleared.
	 */
	private void setAsWithPermission(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions(Audio33103.this, new String[]{Manifest.permission
										.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							// Cancel shares the listener with OK, so both arrive here; any answer
							// other than OK drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		// Types other than 1, 2 and 3 do nothing.
		switch (type) {
			case 1:
				setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. onCreate passes 0 when a track info dialog is being restored and the
	 * manager's defaultMaxAge otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.LOAD", null, this, Audio33103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.FILENAME", "Audio33103_playlist.json");
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the info fields for a live stream: with stats, the stream title is added below the
	 * track title after two line separators, and a status block lists online state, current and
	 * unique listeners, peak and maximum listeners and bitrate. Artist, album and year are
	 * cleared.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats) {
		String status;
		// ListenerStats.empty() is compared by reference, so only that exact object counts as
		// having no stats.
		if ((stats != null) && (stats != ListenerStats.empty())) {
			String LS = System.getProperty("line.separator");

			if (stats.getStreamTitle().length() > 0) {
				trackTitle = item.title + LS + LS + stats.getStreamTitle();
			} else {
				trackTitle = item.title;
			}

			status = getString((stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + LS +
					getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + LS +
					getString(R.string.metadata_peak_listeners, stats.peakListeners) + LS +
					getString(R.string.metadata_max_listeners, stats.maxListeners) + LS +
					getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackTitle = item.title;
			status = "";
		}

		trackShoutcast = status;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Callback from the stream stats fetch; clears the pending fetch and, on the main thread,
	 * swaps the progress dialog for the info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			// The result arrives on a background thread; show the dialog on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					setTrackInfo(item, stats);

					trackScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
	 * which loadRepeatMode reads back; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app298726.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so quick repeated taps replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * The same listener is set for OK and Cancel; callers switch on the button id to tell them
	 * apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for any non-null uri when lastBadHtml is null; false for a null uri.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Sends the user to the system WRITE_SETTINGS screen for this package with request code 50;
	 * onActivityResult picks the pending request back up.
	 */
	private void checkWriteSettingsPermission(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev230101.app298726"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}
		});
	}

	/**
	 * Hands playlistToPlay to the service, first moving the service's current track and playback
	 * position onto it. Equality is tested on the `playlist` field, which callers have just set to
	 * the argument. If the service holds a different playlist that is not the same playlist as the
	 * argument, the method returns without handing anything over.
	 */
	private void syncPlaylistWithService(Playlist playlistToPlay) {
		if ((audioService != null) && (playlistToPlay != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.wasDeserialized();

				boolean equal = (playlist == currentPlaylist);
				if (!equal && (playlist != null)) {
					equal = ObjectUtils.areEqual(currentPlaylist.sortOrder, playlist.sortOrder) &&
							ObjectUtils.areEqual(currentPlaylist.id, playlist.id) &&
							ObjectUtils.areEqual(currentPlaylist.title, playlist.title) &&
							ObjectUtils.areEqual(currentPlaylist.folder, playlist.folder) &&
							ObjectUtils.areEqual(currentPlaylist.shuffleMode, playlist.shuffleMode) &&
							ObjectUtils.areEqual(currentPlaylist.lastIndex, playlist.lastIndex) &&
							ObjectUtils.areEqual(currentPlaylist.repeatMode, playlist.repeatMode) &&
							ObjectUtils.areEqual(currentPlaylist.expandState, playlist.expandState) &&
							ObjectUtils.areEqual(currentPlaylist.items, playlist.items) &&
							ObjectUtils.areEqual(currentPlaylist.className, playlist.className);
				}

				if (!equal) {
					if (!currentPlaylist.isSamePlaylist(playlistToPlay)) {
						return;
					}

					// Select the track on the new playlist that matches the one the service is on.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackToFollow = audioService.getCurrentItem();
						index = -1;
						if (trackToFollow != null) {
							// First, look for the identical audio track.
							if (playlistToPlay.items != null) {
								int size = playlistToPlay.items.size();
								for (int i = 0; i < size; i++) {
									if (trackToFollow.equals(playlistToPlay.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							if (index == -1) {
								// Next, look for a track from the same audio file.
								String currentFilename = trackToFollow.uri;

								if ((playlistToPlay.items != null) && (currentFilename != null)) {
									int size = playlistToPlay.items.size();
									for (int i = 0; i < size; i++) {
										if (currentFilename.equalsIgnoreCase(playlistToPlay.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// A search that found nothing leaves index -1, so the new playlist keeps its
					// own current index.
					if (playlistToPlay.isValidIndex(index)) {
						playlistToPlay.setCurrentIndex(index);
					}
				}
				// Runs even when the playlists were equal, so the service resumes from the same
				// offset after setPlaylist.
				playlistToPlay.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(playlistToPlay);
			audioService.playerType = 1;
		}
	}

	/**
	 * Looks up the title view lazily, because playTrack and onStop reset it to null.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * False without a bound cache service or for a null or empty name; names are resolved inside
	 * the cache service's directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Checks in order: storage mounted read-write, a playlist, a valid row, not a live stream, and
	 * telephony for ringtones. It then hands the item, its folder and the sound type to
	 * SetRingtoneService.
	 */
	private void setAsSound(int itemId, int which) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();

						return;
					} else {
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony && (which == RingtoneManager.TYPE_RINGTONE)) {
							// Ringtones can't be set on devices without telephony.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;
						}
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev230101.app298726.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev230101.app298726.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev230101.app298726.SetRingtoneService.RINGTONE_TYPE", which);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int which) {
		int resId;
		switch (which) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}

		return getString(resId);
	}

	private static String getAnalyticsEventName() {
		String analyticsTypeName = "Soundboard";
		String analyticsEventName = analyticsTypeName.toLowerCase() + "_event";

		return analyticsEventName;
	}

	/**
	 * Selects the row on the playlist, hands the playlist to the service with auto play off and
	 * starts its play action with the index. The item comes from the adapter, so the list must
	 * already have one; with no service bound only the selection changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev230101.app298726.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null;

				// Binds with the play intent when the service is not bound yet, and marks the bind
				// as requested so onStart does not bind again.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Publishes an empty skeleton playlist (fixed id, manual sort, current modes, this class)
	 * through the manager, then asks it to fill the skeleton from the four parallel track resource
	 * arrays and save it. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both end the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio33103_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio33103/playlist_0";
		expander.sortOrder = Playlist.SortOrder.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio33103_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.FILES_RES_ID", R.array.Audio33103_track_files);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio33103_track_titles);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio33103_track_descriptions);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio33103_track_types);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.FILENAME", "Audio33103_playlist.json");
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll row. A requested track is only started when the service is stopped, or paused on
	 * another playlist, so a playlist that is already playing is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			boolean isSamePlaylist;
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The request is used up whether or not playback started.
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}

				isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference takes precedence over the playlist and the service.
		Playlist.RepeatMode newRepeatMode = loadRepeatMode();
		// loadRepeatMode only returns null when getSharedPreferences does, so in that case the
		// playlist's mode, then the service's, then OFF are used.
		if (newRepeatMode == null) {
			if (playlist != null) {
				newRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				newRepeatMode = audioService.getRepeatMode();
			} else {
				newRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return newRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (newShuffleMode == null) {
			if (playlist != null) {
				newShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				newShuffleMode = audioService.getShuffleMode();
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return newShuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app298726.SoundBoardActivity", Context.MODE_PRIVATE);
		// The stored value is an enum name written by setRepeatMode; a name RepeatMode does not
		// know makes valueOf throw.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private void restoreScrollPosition() {
		// getPreferences keeps the value private to this activity, under key listIndex with
		// default 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, which is saved as row 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only Android M and later check the WRITE_SETTINGS grant at run time; older versions
			// get true.
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides
		// ringtone options.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		// Unlike the cache sync, a read-only mount is not enough here, because setting a sound
		// writes a file.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the item exists, otherwise leaves a flag that
	 * onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Start the animation once the refresh item exists.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is published through
	 * setCurrentPlaylist first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.action.SAVE", null, this, Audio33103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.FILENAME", "Audio33103_playlist.json");

		Audio33103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the row position;
	 * onContextItemSelected switches on the group. Download entries are only added for remote,
	 * non-live items.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem listItem = playlist.getItem(position);
			if (listItem != null) {
				menu.setHeaderTitle(listItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			if ((listItem != null) && listItem.isRemote() && !listItem.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
			}

			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Return from the WRITE_SETTINGS screen: if the grant is now there, the pending
			// request continues to the storage permission step; otherwise it is dropped.
			case 50:
				if (canWriteSettings()) {
					if ((pendingType != -1) && (pendingItemId != -1)) {
						setAsWithPermission(pendingType, pendingItemId);
					}
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play starts the playlist's current row. Previous and next go through the service only when
	 * this playlist is playing; otherwise they move the selection locally and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio33103.this, audioService.getClass());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.mivorio.dev230101.app298726.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYER_TYPE", 1);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio33103.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio33103.this, audioService.getClass());
					startService(intent);
				}

				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio33103.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio33103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio33103.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio33103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;
			case R.id.indicator_shuffle:
				// Shuffle is not applied here.
				break;
			case R.id.indicator_repeat:
				// Each tap advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 goes to the
		// superclass. Any handled group returns true, even when its checks stop it from acting.
		int itemId = item.getItemId();

		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneAllowed) {
						// The settings-write grant is checked first; setAsWithPermission then
						// checks storage permission.
						if (canWriteSettings()) {
							setAsWithPermission(1, itemId);
						} else {
							checkWriteSettingsPermission(1, itemId);
						}
					}

					break;

				case 2:
					// Notification
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(2, itemId);
						} else {
							checkWriteSettingsPermission(2, itemId);
						}
					}

					break;

				case 3:
					// Alarm
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsWithPermission(3, itemId);
						} else {
							checkWriteSettingsPermission(3, itemId);
						}
					}

					break;

				case 4:
					// Share
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem backingItem = playlist.getItem(itemId);
							if (backingItem != null) {
								String listeningTo = buildListeningText(backingItem);

								// Falls back to the activity title when no text could be built.
								if (listeningTo.length() == 0) {
									String activityTitle = ActivityTitles.getTitle(this, activityIndex);
									listeningTo = getString(R.string.listening_to, activityTitle);
								}

								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}

					break;

				case 6:
					// Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}

					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						boolean canDownload = ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream()));
						if (canDownload) {
							// A fresh request code per download keeps separate autoplay
							// PendingIntents from replacing each other.
							int requestCode = IdGenerator.nextId();

							String title = audioItem.title;

							// Plays the track once its download has finished.
							Intent autoplayIntent = new Intent("com.mivorio.dev230101.app298726.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.TRACK_INDEX", itemId);
							autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYER_TYPE", 1);

							autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYLIST_ID", playlist.id);

							autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYLIST_MANAGER_PREFIX", Audio33103_PlaylistManager.getPrefsName());

							if ((title != null) && (!title.isEmpty())) {
								autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.TITLE", title);
							}

							Intent loadIntent = Audio33103_PlaylistManager.createLoadIntent(this, "Audio33103_playlist.json");
							// The autoplay intent also carries a pending LOAD intent for the saved
							// playlist file, alongside the playlist id and the manager's
							// preferences name.
							autoplayIntent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

							PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

							if (autoplayPendingIntent != null) {
								// A bound cache service is called directly; otherwise
								// AudioCacheService is started with a DOWNLOAD intent carrying the
								// same uri and autoplay intent.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoplayPendingIntent);
								} else {
									Intent downloadService = new Intent("com.mivorio.dev230101.app298726.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadService.putExtra("com.mivorio.dev230101.app298726.extra.FROM_URI", audioItem.uri);
									downloadService.putExtra("com.mivorio.dev230101.app298726.extra.AUTOPLAY", true);
									downloadService.putExtra("com.mivorio.dev230101.app298726.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
									startService(downloadService);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						boolean canDownload = ((audioItem != null) && audioItem.isRemote() && (!audioItem.type.isLiveStream()));
						if (canDownload) {
							Intent intent = null;

							// A plain download queues through the bound service, or without it
							// starts AudioCacheService with autoplay turned off.
							if (cacheService != null) {
								cacheService.requestDownload(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev230101.app298726.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev230101.app298726.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev230101.app298726.extra.AUTOPLAY", false);
							}

							if (intent != null) {
								startService(intent);
							}
						}
					}

					break;

				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String address = audioItem.uri;
							if ((cacheService.cacheMap != null) && (address != null) && (address.length() > 0)) {
								CacheItem.Status status = cacheService.cacheMap.getStatus(address);
								// Only queued or running downloads can be cancelled.
								if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
									// The cancel request goes to FileDownloader with the uri, the
									// current time and the name of the current cache file.
									Intent cancelIntent = new Intent("com.mivorio.dev230101.app298726.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.mivorio.dev230101.app298726.extra.FROM_URI", address);
									cancelIntent.putExtra("com.mivorio.dev230101.app298726.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.mivorio.dev230101.app298726.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}

					break;

				case 14:
				case 15:
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause, if this is the current track of the playing playlist.
					if ((audioService != null) && (playlist != null)) {
						boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (thisPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio33103.this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 17:
					// Stop, if this is the current track of the playing playlist.
					if ((audioService != null) && (playlist != null)) {
						boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (thisPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio33103.this, audioService.getClass());
							startService(intent);
						}
					}

					break;

				case 18:
					// Reset the current track (if it is this track) and the cached progress of this file.
					if ((audioService != null) && (playlist != null)) {
						boolean resetAnything = false;
						boolean thisPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
						if (thisPlaylistIsPlaying && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.reset();

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}

							resetAnything = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(itemId), 0);

							resetAnything = true;
						}

						if (resetAnything) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:
					// Delete file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							if (cacheService != null) {
								// Deletes through the bound cache service, or starts
								// AudioCacheService with a DELETE intent when it is not bound.
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent actionIntent = new Intent("com.mivorio.dev230101.app298726.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.mivorio.dev230101.app298726.extra.FROM_URI", audioItem.uri);
								startService(actionIntent);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the list, finds this activity's index, restores dialog and status state and reads
	 * the autoplay extra. If the manager has no playlist yet, it either asks for the saved one to
	 * be loaded or builds one at once from the resource arrays. If the manager already has one, it
	 * only restores the refresh state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio33103_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the index of this activity in the activity list.
		if (activityIndex == -1) {
			String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String myClassName = this.getClass().getName();
			String packageName = (getPackageName() + ".");
			int index = -1;
			int size = classNamesArray.length;
			for (int i = 0; i < size; i++) {
				// Matches when an array entry plus the package name and a dot equals the class
				// name, e.g. entry "Audio33103" when the package name is the class's Java package.
				if ((myClassName).equals(packageName + classNamesArray[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch in progress also counts as restoring, so the load below uses max age 0.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Audio33103_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio33103_PlaylistManager.defaultMaxAge : 0L);
			} else {
				// Not expandable: the playlist is built here from the same four arrays, with
				// expansion disabled, and shown without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio33103/playlist_0";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.DISABLED;

				Resources res = getResources();

				expander.setTracks(res.getStringArray(R.array.Audio33103_track_files),
						res.getStringArray(R.array.Audio33103_track_titles),
						res.getStringArray(R.array.Audio33103_track_descriptions),
						res.getStringArray(R.array.Audio33103_track_types));

				expander.sortOrder = Playlist.SortOrder.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio33103_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// Saved for onPause, which stops playback only when the rotation has not changed.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the fetch
	 * progress; cancelling it cancels the task and removes the dialog, so the next showDialog(3)
	 * builds it again and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Progress dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share item is shown as an icon only when shareMenuShown is set; otherwise it is
		// removed.
		if (shareMenuShown) {
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A spinner asked for before the menu existed is started as soon as the refresh item is
		// found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (audioService != null) {
			// Playback is stopped unless the activity is being kept across a configuration change.
			if (!retainingInstance && audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		// Items not handled here fall through to the superclass; the repeat items count as handled
		// only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				isHandled = true;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle is not applied; the item is left unhandled.
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					isHandled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved so refreshPlaylistView can return to it after the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				isHandled = true;
				break;
			case R.id.share:
				String listeningTo = "";

				// Share text uses the service's now-playing text, skipped when empty or equal to
				// R.string.no_track, plus the item's uri if shareable; otherwise the playlist's
				// current row; otherwise the activity title.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlayingMessage = audioService.getNowPlayingText();
					if (nowPlayingMessage != null &&
							(nowPlayingMessage.length() > 0) &&
							(!nowPlayingMessage.equals(getString(R.string.no_track)))) {
						listeningTo = getString(R.string.listening_to, nowPlayingMessage);
					}

					// Append the track's address.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += audioItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					listeningTo = buildListeningText(playlist.getCurrentItem());
				}

				if (listeningTo.length() == 0) {
					// Fall back to the activity title.
					String activityTitle = ActivityTitles.getTitle(this, activityIndex);

					listeningTo = getString(R.string.listening_to, activityTitle);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(intent);

				isHandled = true;
				break;
		}

		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	@Override
	public void onPause() {
		super.onPause();

		// During a rotation the display rotation differs from initialRotation, so playback
		// continues; otherwise leaving the screen stops it.
		if ((audioService != null) && audioService.isPlaying()) {
			// Stop playback unless the activity is only being rotated.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveScrollPosition();

		// Reset here so only a retain request made after this pause affects onDestroy.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the saved fields and hides its heading, line and text
		// when the field is empty. Dialog 3 starts the info fetch that fits the item: stream
		// stats, an asset file, or a remote file.
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						titleTextView.setText(((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title)));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Restore the scroll position once the layout is done.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Copied to a final local so the callbacks keep the item after trackInfoItem is
				// cleared.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose uri equals lastBadHtml gets the empty stats at once
						// instead of a fetch.
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;

							StreamInfoTask task = new StreamInfoTask(new ListenerStatsAsyncResponse() {
								@Override
								public void onStatsLoaded(ListenerStats result) {
									showTrackInfo(item, result);
								}
							});
							trackInfoTask = task;

							task.execute(item.uri);
							return;
						}

						showTrackInfo(item, ListenerStats.empty());
						return;
					}

					trackInfoItem = item;

					AsyncResponse<AudioItem> trackCallback = new AsyncResponse<AudioItem>() {
						@Override
						public void onResult(final AudioItem result) {
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								// The result arrives on a background thread; show the dialog on the main thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										if (result != null) {
											// Missing fields fall back to the item's own title, or
											// to an empty string for album, artist and year.
											trackTitle = (result.title != null) ? result.title : item.title;
											trackAlbum = (result.album != null) ? result.album : "";
											trackArtist = (result.artist != null) ? result.artist : "";
											trackYear = (result.year != null) ? result.year : "";
										} else {
											trackTitle = item.title;
											trackAlbum = "";
											trackArtist = "";
											trackYear = "";
										}
										trackShoutcast = "";
										trackDescription = item.description;

										trackScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						LocalFileInfoTask task = new LocalFileInfoTask(trackCallback);
						trackInfoTask = task;

						try {
							String fileName = item.uri;
							String container = playlist.folder;

							String filePath;
							// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder opens the uri alone.
							if ((container != null) && !"".equals(container)) {
								filePath = container + "/" + fileName;
							} else {
								filePath = fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
							return;
						} catch (IOException ioe) {
							// An asset that cannot be opened still shows the info dialog, with
							// only the item's title.
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackTitle = item.title;
										trackAlbum = "";
										trackArtist = "";
										trackYear = "";

										trackDescription = "";

										trackScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}

					RemoteInfoTask task = new RemoteInfoTask(trackCallback);
					trackInfoTask = task;

					task.execute(item.uri);
					return;
				}

				// With no item to fetch, the progress dialog is removed on the next main-loop
				// pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Checks the repeat submenu entry for the current mode; any mode other than
				// ONE_TRACK or ALL_TRACKS checks the off entry.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeToggle = repeatModeMenu.findItem(resId);
				if (repeatModeToggle != null) {
					repeatModeToggle.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the pending types; the stored row is used, and the request is
		// cleared afterwards, also on denial.
		switch (requestCode) {
			case 1:
				// Ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Notification
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Alarm
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status loads with the default age, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Audio33103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio33103_PlaylistManager.defaultMaxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Checked in onDestroy() and onUserLeaveHint() so playback survives a configuration change.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys read back in onCreate. The scroll offset is read from the live view only while the info
	 * dialog is showing; otherwise the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);

		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the soundboard service with player type 1 and the cache service, and registers each of
	 * the three receivers at most once; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the soundboard service unless already bound or binding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev230101.app298726.soundboard.action.START", null, Audio33103.this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev230101.app298726.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev230101.app298726.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev230101.app298726.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev230101.app298726.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev230101.app298726.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, then unbinds and unregisters everything onStart set up and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio33103_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// An unanswered bind request is undone as well, so a connection cannot arrive after the
		// activity has stopped.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
		// A swatch of -1 leaves the toolbar color unchanged.
		if (swatchRgb != -1) {
			this.toolbarColor = swatchRgb;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			// Leaving through home or a task switch stops playback unless the activity is being
			// kept across a configuration change.
			if (!retainingInstance && audioService.isPlaying()) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio33103.this, audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio33103_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
}
