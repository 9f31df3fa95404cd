/*
 * Robolectric tests of playback on the Audio33103 screen and its SoundboardService, driven through
 * row taps, buttons, context-menu items and a service intent. Setup waits for the saved playlist,
 * trims it to three asset tracks and records every STATE_CHANGED broadcast in states. The tap,
 * click and menu helpers each act on the activity and then pump the host, so the service's work
 * runs before the asserts. idle advances the main looper's clock, which moves simulated media
 * positions forward and lets tracks end.
 */
package com.mivorio.dev230101.app298726;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * State extras of the local STATE_CHANGED broadcasts, in arrival order; tests read the last
	 * one.
	 */
	private final List<String> states = new ArrayList<>();
	private Host host;
	private ActivityController<Audio33103> controller;
	private Audio33103 a;
	private SoundboardService player;

	@Before
	public void open() throws Exception {
		host = new Host();
		controller = Robolectric.buildActivity(Audio33103.class).setup();
		a = controller.get();
		// Rows and the service exist only once the playlist manager reports SAVED, and setup fails
		// if that takes longer than the given limit.
		assertTrue(host.pumpUntil(() -> Audio33103_PlaylistManager.getStatus(a) == PlaylistStatus.SAVED, 30000));
		player = host.service(SoundboardService.class);
		// Only the three asset tracks, should a station run on localhost:8000.
		List<AudioItem> items = Audio33103_PlaylistManager.getCurrentPlaylist().items;
		// Clears every item past index 2 in the live playlist list, leaving Beep, Chime and Bell
		// as rows 0 to 2. The adapter is told afterwards because the list changed in place.
		items.subList(3, items.size()).clear();
		((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298726.broadcast.STATE_CHANGED");
		// Intents that carry the default category match only a filter that lists it, so the
		// category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.mivorio.dev230101.app298726.extra.STATE"));
			}
		}, filter);
	}

	private void tap(int row) {
		RecyclerView list = a.findViewById(R.id.recycler);
		// A RecyclerView has no view holders until it is measured and laid out, so the list gets a
		// fixed 480 by 800 size first; without this the holder lookup returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.pump();
	}

	private void menu(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		// The group id picks the action and the item id picks the row, as in a real context menu.
		a.onContextItemSelected(item);
		host.pump();
	}

	private void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs whatever falls due, which advances
		// the shadow media player's position and ends tracks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void assertPlaying(String title) {
		assertTrue(player.isPlaying());
		assertEquals(title, player.getNowPlayingText());
	}

	@Test
	public void tapPlaysTrackAndAnotherTapSwitches() {
		tap(0);
		assertPlaying("Beep");
		assertEquals("PLAYING", states.get(states.size() - 1));
		idle(300);
		// After 300 ms of simulated time the position has moved at least that far, so playback is
		// running.
		assertTrue(player.getCurrentPosition() >= 300);

		tap(1);
		assertPlaying("Chime");
		// A position under 300 shows that the switch started Chime from its beginning instead of
		// carrying Beep's position over.
		assertTrue(player.getCurrentPosition() < 300);
	}

	@Test
	public void buttonsPlayPauseStopPreviousNext() {
		// No track chosen yet: play starts the first.
		click(R.id.play);
		assertPlaying("Beep");
		idle(400);
		click(R.id.pause);
		assertTrue(player.isPaused());
		int position = player.getCurrentPosition();
		idle(400);
		// While paused, the position stays fixed across 400 ms of idle time.
		assertEquals(position, player.getCurrentPosition());
		click(R.id.play);
		assertPlaying("Beep");
		assertTrue(player.getCurrentPosition() >= position);

		click(R.id.next);
		assertPlaying("Chime");
		click(R.id.prev);
		assertPlaying("Beep");
		click(R.id.stop);
		assertTrue(player.isStopped());
		// A stopped player reports -1 as its position.
		assertEquals(-1, player.getCurrentPosition());
	}

	@Test
	public void itemMenuActsOnlyOnTheCurrentTrack() {
		// Group 14 on row 2 starts Bell. The calls below show that the other groups act only on
		// the current row: 16 on row 1 leaves Bell playing, 16 on row 2 pauses it, 18 on row 2
		// seeks to 0 and stays paused, 17 on row 0 changes nothing, and 17 on row 2 stops.
		menu(14, 2);
		assertPlaying("Bell");
		idle(300);
		menu(16, 1);
		assertTrue(player.isPlaying());
		menu(16, 2);
		assertTrue(player.isPaused());
		menu(18, 2);
		assertEquals(0, player.getCurrentPosition());
		assertTrue(player.isPaused());
		menu(17, 0);
		assertTrue(player.isPaused());
		menu(17, 2);
		assertTrue(player.isStopped());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		tap(0);
		// In the starting repeat mode, Beep ends within 1100 ms and play moves on to Chime.
		idle(1100);
		assertPlaying("Chime");

		// Each click moves to the next repeat mode. ONE_TRACK replays Chime, the next mode wraps
		// from the last row, Bell, to Beep, and the one after that stops when Bell ends.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		idle(1000);
		assertPlaying("Chime");

		click(R.id.indicator_repeat);
		tap(2);
		idle(1100);
		assertPlaying("Beep");

		click(R.id.indicator_repeat);
		tap(2);
		idle(1100);
		assertTrue(player.isStopped());
	}

	@Test
	public void unplayableTrackShowsError() {
		TextView title = a.findViewById(R.id.track_title);
		// A uri that names no existing file makes the start fail at once: the player ends stopped
		// and the title names the track.
		Audio33103_PlaylistManager.getCurrentPlaylist().items.get(1).uri = "missing.wav";
		tap(1);
		assertTrue(player.isStopped());
		assertEquals("Unable to play Chime", title.getText().toString());

		// From here every data source gets 1000 ms of media with an error scheduled at 500 ms, so
		// Bell starts playing and then fails during the 600 ms idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleErrorAtOffset(500, 1, 0);
			return info;
		});
		tap(2);
		assertPlaying("Bell");
		idle(600);
		assertTrue(player.isStopped());
		assertEquals("Unable to play Bell", title.getText().toString());
	}

	@Test
	public void remoteTrackPlaysCachedFileElseStreams() throws Exception {
		List<ShadowMediaPlayer> created = new ArrayList<>();
		// Collects each ShadowMediaPlayer in creation order, so index 0 belongs to the first tap
		// and index 1 to the second.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.add(shadow));
		List<AudioItem> items = Audio33103_PlaylistManager.getCurrentPlaylist().items;
		for (int i = 0; i < 2; i++) {
			items.get(i).uri = "http://localhost:8000/" + i + ".mp3";
			items.get(i).type = AudioItem.Type.REMOTE_FILE;
		}
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		// Track 0 has a cache entry marked to keep and an empty file at its cache path, so it
		// plays from that file instead of the network.
		map.setFilename(items.get(0).uri, "0.mp3");
		map.setKeep(items.get(0).uri, true);
		new File(map.getPath(items.get(0).uri)).getParentFile().mkdirs();
		new File(map.getPath(items.get(0).uri)).createNewFile();
		// Downloaded once, but its file is gone: it streams.
		map.setFilename(items.get(1).uri, "1.mp3");
		map.setStatus(items.get(1).uri, CacheItem.Status.DOWNLOADED);

		tap(0);
		assertPlaying("Beep");
		assertFalse(player.isStreaming());
		assertEquals(DataSource.toDataSource(map.getPath(items.get(0).uri)), created.get(0).getDataSource());

		tap(1);
		assertPlaying("Chime");
		assertTrue(player.isStreaming());
		assertEquals(DataSource.toDataSource(items.get(1).uri), created.get(1).getDataSource());
	}

	@Test
	public void leavingTheScreenStopsPlayback() {
		tap(0);
		controller.pause();
		host.pump();
		assertTrue(player.isStopped());

		controller.resume();
		tap(1);
		controller.userLeaving();
		host.pump();
		assertTrue(player.isStopped());
	}

	@Test
	public void downloadAndPlayLoadsTheSavedPlaylistFirst() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.mivorio.dev230101.app298726.audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra("com.mivorio.dev230101.app298726.extra.TRACK_INDEX", 1);
		intent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYLIST_ID", "Audio33103/playlist_0");
		Intent load = Audio33103_PlaylistManager.createLoadIntent(app, "Audio33103_playlist.json");
		intent.putExtra("com.mivorio.dev230101.app298726.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		app.startService(intent);
		AudioService other = host.service(AudioService.class);
		// PLAY carries a track index, a playlist id and a pending intent that loads the saved
		// playlist file. The wait passes once AudioService, not SoundboardService, plays index 1,
		// Chime, from that playlist.
		assertTrue(host.pumpUntil(other::isPlaying, 20000));
		assertEquals("Chime", other.getNowPlayingText());
		assertFalse(player.isPlaying());
		assertEquals("Audio33103/playlist_0", other.getPlaylist().id);
	}
}
