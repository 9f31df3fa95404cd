package com.mivorio.dev230101.app298726;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of the current playlist with a MediaPlayer, driven by the play, pause, stop,
 * previous and next actions, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * PREPARING is a play request waiting for the player to be ready; it counts as playing.
	 */
	enum State {
		STOPPED, PREPARING, PLAYING, PAUSED
	}

	private static final String ACTION_PLAY = "com.mivorio.dev230101.app298726.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev230101.app298726.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev230101.app298726.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev230101.app298726.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.mivorio.dev230101.app298726.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev230101.app298726.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev230101.app298726.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app298726.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev230101.app298726.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.mivorio.dev230101.app298726.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev230101.app298726.extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298726.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev230101.app298726.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev230101.app298726.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev230101.app298726.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev230101.app298726.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298726.broadcast.ERROR";

	// The cache file the screens select in AudioCacheService.
	private static final String CACHE_FILENAME = "audio_cache.dat";

	// Running instances, so that a playlist loaded by the playlist manager reaches the one waiting
	// for it.
	private static final List<AudioService> instances = new CopyOnWriteArrayList<>();

	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private boolean prepared;
	private boolean streaming;
	private State state = State.STOPPED;

	// A play request waiting for the playlist with pendingPlaylistId to be loaded.
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist manager calls this on its worker thread once it has loaded a playlist. A
	 * service whose play request waits for that playlist takes it over and plays the track.
	 */
	public static void onPlaylistLoaded(final Playlist playlist) {
		for (final AudioService service : instances) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoadedPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * The playlist manager calls this before it replaces the playlist it has expanded. Nothing is
	 * done here: a service keeps playing its current track from the old playlist, and the screen
	 * hands the expanded playlist over itself (setPlaylist).
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);

		instances.add(this);
	}

	@Override
	public void onDestroy() {
		instances.remove(this);

		releasePlayer();
		state = State.STOPPED;

		super.onDestroy();
	}

	/**
	 * A null intent or an action other than the player's (such as the soundboard's START) does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (getPlayAction().equals(action)) {
				onPlayRequest(intent);
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getPreviousAction().equals(action)) {
				// Previous and next play the track they move to.
				if ((playlist != null) && playlist.previous()) {
					startTrack(playlist.getCurrentItem());
				}
			} else if (getNextAction().equals(action)) {
				if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
					startTrack(playlist.getCurrentItem());
				}
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * A request with a load intent for a playlist this service doesn't hold has that playlist
	 * loaded first; the track plays when onPlaylistLoaded hands it over.
	 */
	private void onPlayRequest(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

		if ((loadIntent != null) && ((playlist == null) || !ObjectUtils.areEqual(playlist.id, playlistId))) {
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;

			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException ex) {
				ex.printStackTrace();
			}
			return;
		}

		playTrack(index);
	}

	private void playLoadedPlaylist(Playlist loadedPlaylist) {
		if (autoPlay && (loadedPlaylist != null) && ObjectUtils.areEqual(pendingPlaylistId, loadedPlaylist.id)) {
			autoPlay = false;
			playlist = loadedPlaylist;

			playTrack(pendingIndex);
		}
	}

	/**
	 * Plays the track at index, the first one when no track was chosen (-1). The same track
	 * resumes when paused and plays on when already playing.
	 */
	private void playTrack(int index) {
		if (playlist == null) {
			return;
		}

		if (index == -1) {
			index = 0;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		playlist.setCurrentIndex(index);

		if ((mediaPlayer != null) && AudioItem.isSameTrack(item, currentItem)) {
			if (state == State.PAUSED) {
				resume();
			}
			return;
		}

		startTrack(item);
	}

	/**
	 * Opens the item in a new player: an asset through the AssetManager, a remote file from its
	 * cached copy when the cache holds it, anything else streamed from its address.
	 */
	private void startTrack(AudioItem item) {
		releasePlayer();

		currentItem = item;
		if (item == null) {
			setState(State.STOPPED);
			return;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);

		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

		try {
			if (item.isAsset()) {
				String folder = (playlist != null) ? playlist.folder : null;
				String filePath;
				if ((folder != null) && !"".equals(folder)) {
					filePath = folder + "/" + item.uri;
				} else {
					filePath = item.uri;
				}

				AssetFileDescriptor afd = getAssets().openFd(filePath);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
				if (!item.type.isLiveStream() && (cacheMap != null) && cacheMap.isCached(item.uri) && new File(cacheMap.getPath(item.uri)).exists()) {
					mediaPlayer.setDataSource(cacheMap.getPath(item.uri));
				} else {
					streaming = true;
					mediaPlayer.setDataSource(item.uri);
				}
			}

			mediaPlayer.prepareAsync();
			setState(State.PREPARING);
		} catch (IOException ex) {
			ex.printStackTrace();

			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (player != mediaPlayer) {
			return;
		}

		prepared = true;

		// A pause while preparing keeps the track paused.
		if (state == State.PREPARING) {
			player.start();
			setState(State.PLAYING);
		}
	}

	/**
	 * At a track's end the playlist moves on by its repeat mode; playback stops when there is no
	 * next track.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		if (player != mediaPlayer) {
			return;
		}

		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (player == mediaPlayer) {
			fail();
		}

		return true;
	}

	/**
	 * Drops the player and tells the screens that the current track can't be played.
	 */
	private void fail() {
		releasePlayer();

		String name = (currentItem.title != null) ? currentItem.title : currentItem.uri;
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_unable_to_play, name));
		broadcast(intent);

		setState(State.STOPPED);
	}

	private void pause() {
		if (state == State.PLAYING) {
			mediaPlayer.pause();
			setState(State.PAUSED);
		} else if (state == State.PREPARING) {
			setState(State.PAUSED);
		}
	}

	private void resume() {
		if (prepared) {
			mediaPlayer.start();
			setState(State.PLAYING);
		} else {
			setState(State.PREPARING);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.STOPPED);
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		prepared = false;
		streaming = false;
	}

	private void setState(State newState) {
		if (state != newState) {
			state = newState;

			Intent intent = new Intent(BROADCAST_STATE_CHANGED);
			intent.putExtra(EXTRA_STATE, newState.name());
			intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
			broadcast(intent);
		}
	}

	/**
	 * Local broadcasts, in the category the screens' filters name.
	 */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The track being played goes on playing; the new playlist is used from the next request on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * False drops a play request that waits for a playlist to be loaded.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The track in the player, which may differ from the playlist's current one until a play
	 * request arrives.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return (currentItem != null);
	}

	public boolean isPlaying() {
		return (state == State.PLAYING) || (state == State.PREPARING);
	}

	public boolean isPaused() {
		return (state == State.PAUSED);
	}

	public boolean isStopped() {
		return (state == State.STOPPED);
	}

	/**
	 * True while the current track is played from its address rather than a file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * The position in ms in the current track, -1 while none is loaded.
	 */
	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	public int getPlaybackPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Back to the start of the current track; a paused or stopped track stays so.
	 */
	public void reset() {
		if (playlist != null) {
			playlist.playbackPosition = 0;
		}

		if (prepared) {
			mediaPlayer.seekTo(0);
		}

		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, 0);
		broadcast(intent);
	}

	public String getNowPlayingText() {
		if ((currentItem != null) && (currentItem.title != null)) {
			return currentItem.title;
		}

		return getString(R.string.no_track);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
