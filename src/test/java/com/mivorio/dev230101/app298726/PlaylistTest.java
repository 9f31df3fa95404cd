/*
 * Robolectric tests of how the Audio33103 screen loads, expands and saves its playlist file,
 * checked through the PlaylistManager's local broadcasts. setUp records each broadcast, in order,
 * as the last part of its action plus any status extra. open waits for the first save after
 * start-up and clears the record. leave deletes the file, ends the activity, and waits for both a
 * new file and a save broadcast, so a passing wait shows that leaving wrote the file. saved reads
 * the file back into a Playlist.
 */
package com.mivorio.dev230101.app298726;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String FILENAME = "Audio33103_playlist.json";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The app's private file named FILENAME, which the screen loads at start and saves again.
	 */
	private final File file = app.getFileStreamPath(FILENAME);
	private final List<String> broadcasts = new ArrayList<>();
	private Host host;
	private StationServer station;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				String status = intent.getStringExtra("com.mivorio.dev230101.app298726.PlaylistManager.extra.STATUS");
				// The action is cut after its last dot and joined with the status. For example,
				// PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED
				// NOT_FOUND", and a broadcast with no status keeps just its name.
				broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + ((status != null) ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Only the test that starts a station sets this field.
		if (station != null) {
			station.stop();
		}
	}

	private ActivityController<Audio33103> open() throws InterruptedException {
		ActivityController<Audio33103> controller = Robolectric.buildActivity(Audio33103.class).setup();
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
		broadcasts.clear();
		return controller;
	}

	private static PlaylistAdapter adapter(Audio33103 activity) {
		return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	private void leave(ActivityController<Audio33103> controller) throws InterruptedException {
		// Deleting the file first means the file waited for below can only come from the save made
		// on leaving.
		file.delete();
		controller.pause().stop().destroy();
		assertTrue(host.pumpUntil(() -> file.exists() && broadcasts.contains("PLAYLIST_SAVED"), 20000));
		broadcasts.clear();
	}

	private Playlist saved() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILENAME);
		return new Playlist(loader, app);
	}

	@Test
	public void firstStartExpandsTheStationListAndSavesIt() throws Exception {
		// A station on port 8000 serves the asset folder, so the expansion adds the station's rows
		// to the three assets.
		station = StationServer.start(8000, new File("src/main/assets"));
		ActivityController<Audio33103> controller = Robolectric.buildActivity(Audio33103.class).setup();
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));

		// With no file yet, the load reports NOT_FOUND, then the list is expanded and saved.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts.toString());
		PlaylistAdapter adapter = adapter(controller.get());
		// There are seven rows: row 3 is a station file typed REMOTE_FILE and row 6 is a live
		// stream. The saved file holds the same seven.
		assertEquals(7, adapter.getItemCount());
		AudioItem remote = adapter.getItem(3);
		assertEquals("http://localhost:8000/beep.wav", remote.uri);
		assertEquals(AudioItem.Type.REMOTE_FILE, remote.type);
		assertEquals(AudioItem.Type.LIVE_STREAM, adapter.getItem(6).type);
		assertEquals(7, saved().size());
	}

	@Test
	public void savedFileIsShownForADayThenExpandedAgain() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio33103/playlist_0", null);
		// One asset track, written as a saved playlist before the screen starts.
		expander.setTracks(new String[]{"bell.wav"}, new String[]{"Saved bell"}, new String[]{""}, new String[]{"asset"});
		new Playlist.PlaylistLoader(expander.build()).save(app, FILENAME);

		ActivityController<Audio33103> controller = Robolectric.buildActivity(Audio33103.class).setup();
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
		// A saved file that loads is shown as it is, with one row, and saved again. SAVED is kept
		// both as the status and in the manager's preferences.
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
		assertEquals(PlaylistStatus.SAVED, Audio33103_PlaylistManager.getStatus(controller.get()));
		assertEquals("SAVED", app.getSharedPreferences(Audio33103_PlaylistManager.getPrefsName(), Context.MODE_PRIVATE).getString("STATUS", null));
		assertEquals(1, adapter(controller.get()).getItemCount());
		broadcasts.clear();
		leave(controller);

		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
		// 25 × 3600 × 1000 = 90,000,000 ms, which is 25 hours back and older than a day. The next
		// start therefore reports STALE and expands again to the three asset rows, since no
		// station runs in this test.
		json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(json.toString());
		}
		controller = Robolectric.buildActivity(Audio33103.class).setup();
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
		assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
		assertEquals(3, adapter(controller.get()).getItemCount());
		broadcasts.clear();
		leave(controller);

		try (FileWriter writer = new FileWriter(file)) {
			// A cut-off JSON text fails to parse and is reported as ERROR_LOADING, after which the
			// list is expanded as for a stale file.
			writer.write("{\"timestamp\":");
		}
		controller = Robolectric.buildActivity(Audio33103.class).setup();
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
		assertEquals(3, adapter(controller.get()).getItemCount());
	}

	@Test
	public void leavingTheScreenSavesThePlaylist() throws Exception {
		ActivityController<Audio33103> controller = open();
		// With no current track, next makes row 0 current, and the saved file keeps that index.
		controller.get().findViewById(R.id.next).performClick();

		leave(controller);

		assertEquals(0, saved().getCurrentIndex());
	}

	@Test
	public void refreshShowsTheSpinnerUntilExpandedOrFailed() throws Exception {
		Audio33103 activity = open().get();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh item's action view stays expanded while expansion runs and collapses once
		// PLAYLIST_EXPANDED arrives.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.pumpUntil(() -> broadcasts.contains("PLAYLIST_EXPANDED"), 20000));
		assertFalse(refresh.isActionViewExpanded());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The manager loses its playlist before it expands: the expansion fails.
		Audio33103_PlaylistManager.setCurrentPlaylist(null);
		assertTrue(host.pumpUntil(() -> broadcasts.contains("ERROR ERROR_EXPANDING"), 20000));
		assertFalse(refresh.isActionViewExpanded());
	}
}
