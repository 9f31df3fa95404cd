package com.mivorio.dev230101.app298726;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written by the player helper.
public class AudioService extends Service {
	public int playerType;

	public static void onPlaylistLoaded(Playlist playlist) {
	}

	public static void onPlaylistExpanded(Playlist playlist) {
	}

	public Playlist getPlaylist() {
		return null;
	}

	public void setPlaylist(Playlist playlist) {
	}

	public void setAutoPlay(boolean autoPlay) {
	}

	public AudioItem getCurrentItem() {
		return null;
	}

	public boolean hasCurrentTrack() {
		return false;
	}

	public boolean isPlaying() {
		return false;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isStopped() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}

	public int getCurrentPosition() {
		return -1;
	}

	public int getPlaybackPosition() {
		return 0;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void reset() {
	}

	public String getNowPlayingText() {
		return getString(R.string.no_track);
	}

	public String getPlayAction() {
		return "com.mivorio.dev230101.app298726.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev230101.app298726.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev230101.app298726.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.mivorio.dev230101.app298726.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.mivorio.dev230101.app298726.audio.action.NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
