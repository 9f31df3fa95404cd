/*
 * Drives the audio cache's download, play, cancel, delete and restart paths through the screen's
 * item menu, and FileDownloader by itself, against an in-process HTTP server. Each test starts a
 * Host, which stands in for the system's services, starts work with menu() and waits with until(),
 * which pumps the main thread and delivers started services' intents. Status broadcasts for the
 * test's track collect in statuses, so order assertions see every step. The server's gate lets a
 * test hold a large response partway to catch a download in flight.
 */
package com.mivorio.dev230101.app298726;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache's jobs as the screen starts them, and FileDownloader on its own, against a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the app's extra, action and broadcast names that the tests build by hand.
	 */
	static final String PREFIX = "com.mivorio.dev230101.app298726.";
	/**
	 * A second cache file name; cacheSurvivesRestart expects its items to be taken into the cache
	 * and the file removed.
	 */
	static final String OLD = "Audio33103_cache.dat";
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	/**
	 * The body of every response, filled with 7 in setUp; tests replace it before open() to send
	 * 3000000 bytes.
	 */
	byte[] body = new byte[100000];
	/** The server stops after 2,200,000 bytes until this opens. */
	CountDownLatch gate = new CountDownLatch(0);
	/**
	 * The test track's URL, built in setUp with the server's port; its space is percent-encoded.
	 */
	String uri;
	Host host;
	ActivityController<Audio33103> controller;
	Audio33103 screen;
	AudioCacheService cache;
	/**
	 * EXTRA_STATUS values of cache status broadcasts for uri only, in arrival order.
	 */
	final List<String> statuses = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Runs only on the first array; tests that replace body send zeros instead.
		Arrays.fill(body, (byte) 7);
		// Port 0 lets the system pick a free port, which is read back to build uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending .html answer as text/html and paths starting /missing answer 404, each
			// still with the full body; FileDownloader's error cases rely on both.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Sends at most 2200000 bytes, flushes, then waits on gate before the rest; with
				// the default open gate everything flows at once, and a 100000-byte body has no
				// tail.
				int head = Math.min(body.length, 2200000);
				out.write(body, 0, head);
				out.flush();
				gate.await();
				out.write(body, head, body.length - head);
			} catch (Exception ex) {
				// the client went away
			}
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track%201.mp3";
	}

	@After
	public void tearDown() {
		// Releases any handler still held at the gate so its thread can finish before the server
		// stops.
		gate.countDown();
		server.stop(0);
	}

	void receive(String action, Consumer<Intent> consumer) {
		IntentFilter filter = new IntentFilter(action);
		// An IntentFilter accepts an intent only when all of the intent's categories are in the
		// filter; adding the default one lets broadcasts with or without it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers are never unregistered; the next Host clears LocalBroadcastManager's instance,
		// which drops them.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				consumer.accept(intent);
			}
		}, filter);
	}

	/** Starts the screen; with a playlist, a saved one whose one track is the server's remote file. */
	void open(boolean playlist) throws Exception {
		if (playlist) {
			// The playlist is saved before the activity starts, so the screen finds it when it
			// loads.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio33103/playlist_0", "Test");
			expander.setTracks(new String[] {uri}, new String[] {"Track"}, new String[] {""}, new String[] {"remote"});
			new Playlist.PlaylistLoader(expander.build()).save(app, "Audio33103_playlist.json");
		}
		// The Host comes before the activity so its service bindings are in place; it also ends
		// any earlier Host's process.
		host = new Host();
		controller = Robolectric.buildActivity(Audio33103.class).setup();
		screen = controller.get();
		// The same instance Host bound, so its state is the one the screen works with.
		cache = host.service(AudioCacheService.class);
		receive(AudioCacheService.BROADCAST_STATUS_CHANGE, i -> {
			if (uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))) {
				statuses.add(i.getStringExtra(AudioCacheService.EXTRA_STATUS));
			}
		});
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Without a playlist nothing is awaited; with one, the list must show exactly the saved
		// track within the wait.
		assertTrue(!playlist || until(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 1)
				&& uri.equals(((PlaylistAdapter) list.getAdapter()).getItem(0).uri)));
		host.pump();
	}

	void menu(int group) {
		// Only the group id varies between actions; pump then delivers any service intents the
		// handler started.
		screen.onContextItemSelected(new RoboMenu(screen).add(group, 0, 0, ""));
		host.pump();
	}

	boolean until(java.util.function.BooleanSupplier condition) throws Exception {
		// Every wait in these tests allows 15 seconds before failing.
		return host.pumpUntil(condition, 15000);
	}

	File cached() {
		// The path comes from the cache map, so it follows whatever filename the map holds for
		// uri.
		return new File(cache.cacheMap.getPath(uri));
	}

	@Test
	public void download() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(true);
		List<Integer> progress = new ArrayList<>();
		// At each PROGRESS broadcast, records the download notification's current progress extra.
		receive(PREFIX + "FileDownloader.broadcast.PROGRESS", i -> progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.id.audio_download_notification).extras.getInt("android.progress")));
		// Group 12 is expected to queue a download of the track.
		menu(12);
		assertTrue(until(() -> statuses.contains("DOWNLOADED")));
		// An exact list, so any repeated or extra status for this track fails.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		// A 100000-byte body brings one PROGRESS broadcast, at which the notification shows the
		// full length.
		assertEquals(Arrays.asList(body.length), progress);
		assertEquals(cache.getCacheDirectory(), cached().getParent());
		assertArrayEquals(body, Files.readAllBytes(cached().toPath()));
		// A download started from the menu leaves the item kept.
		assertTrue(cache.getItem(uri).keep);

		// Coming back to the screen syncs the cache with the playlist: the file is there, so it stays kept.
		controller.pause().stop().start();
		host.pump();
		// cacheTask is private, so it is read by reflection after the restart has started it.
		Field field = Audio33103.class.getDeclaredField("cacheTask");
		field.setAccessible(true);
		AsyncTask<?, ?, ?> sync = (AsyncTask<?, ?, ?>) field.get(screen);
		// The sync reports through no broadcast, so its AsyncTask status is polled instead.
		assertTrue(until(() -> sync.getStatus() == AsyncTask.Status.FINISHED));
		assertTrue(cache.getItem(uri).keep);
	}

	@Test
	public void downloadAndPlay() throws Exception {
		open(true);
		List<Intent> plays = new ArrayList<>();
		// At each DOWNLOADED broadcast, scans every service started so far for a PLAY intent;
		// plays may hold repeats, so only the first is checked.
		receive(AudioCacheService.BROADCAST_DOWNLOADED, i -> {
			for (Intent started : shadowOf(app).getAllStartedServices()) {
				if ((PREFIX + "audio.action.PLAY").equals(started.getAction())) {
					plays.add(started);
				}
			}
		});
		// Group 11 is expected to download the track and then start playback.
		menu(11);
		assertTrue(until(() -> !plays.isEmpty()));
		assertEquals(AudioService.class.getName(), plays.get(0).getComponent().getClassName());
		// The default of -1 makes a missing extra fail against index 0.
		assertEquals(0, plays.get(0).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		assertTrue(cached().exists());
	}

	@Test
	public void cancel() throws Exception {
		// 3000000 bytes with a closed gate hold the response after 2200000 bytes, keeping the
		// download in flight.
		body = new byte[3000000];
		gate = new CountDownLatch(1);
		open(true);
		menu(12);
		// A file of 2200000 bytes means the client has read all the server sends before the gate.
		assertTrue(until(() -> cached().length() >= 2200000));
		// Group 13 is expected to cancel the running download.
		menu(13);
		assertTrue(until(() -> cache.cacheMap.getStatus(uri) == CacheItem.Status.CANCELLED));
		// Opening the gate lets a read waiting on the held tail return, after which the partial
		// file is expected to be removed.
		gate.countDown();
		assertTrue(until(() -> !cached().exists()));
		assertFalse(statuses.contains("DOWNLOADED"));
		assertFalse(cache.isItemCached(uri));
	}

	/** The track as an earlier download left it: kept, DOWNLOADED, its file in the cache folder. */
	void downloaded() throws Exception {
		// cached() resolves through the map, so the filename is set before the file is written.
		cache.cacheMap.setFilename(uri, "track.mp3");
		cache.setItemKeep(uri, true);
		cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
		cached().getParentFile().mkdirs();
		Files.write(cached().toPath(), body);
	}

	@Test
	public void downloadAndPlayOnADownloadedTrackPlaysItsFile() throws Exception {
		open(true);
		downloaded();
		menu(11);
		AudioService player = host.service(AudioService.class);
		// Host decodes every source as 1000 ms long, so playback of the cached file can start.
		assertTrue(until(player::isPlaying));
		// Not streaming: the player uses the cached file rather than the server URL.
		assertFalse(player.isStreaming());
		// No foreground notification from the cache service shows that no download ran.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void delete() throws Exception {
		open(true);
		downloaded();
		// Group 19 is expected to delete the cached file and clear keep.
		menu(19);
		assertTrue(until(() -> !cached().exists() && !cache.getItem(uri).keep));
		assertFalse(cache.isItemCached(uri));
	}

	/** A cache file of an earlier run holding one kept item. */
	static void saveMap(String filename, String key) throws Exception {
		// Built and saved outside any service; the supplier passed to save answers false
		// throughout.
		AudioCacheMap map = new AudioCacheMap(1024, null);
		map.setFilename(key, "f.mp3");
		map.setKeep(key, true);
		assertTrue(AudioCacheSaver.save(RuntimeEnvironment.getApplication(), filename, map, () -> false));
	}

	@Test
	public void cacheSurvivesRestart() throws Exception {
		// Two files from a previous run, audio_cache.dat and OLD, each holding one kept item.
		saveMap("audio_cache.dat", "http://h/a");
		saveMap(OLD, "http://h/old");
		open(true);
		// The service is expected to take OLD's item into its map and delete OLD.
		assertTrue(until(() -> !app.getFileStreamPath(OLD).exists() && cache.containsItem("http://h/old")));
		List<Intent> saved = new ArrayList<>();
		receive(AudioCacheService.BROADCAST_SAVED, saved::add);
		menu(12);
		// Waiting for SAVED as well makes the map with the new download reach disk before the
		// restart.
		assertTrue(until(() -> statuses.contains("DOWNLOADED") && !saved.isEmpty()));

		// open(false) then builds a new Host, which ends this process and clears the static cache
		// maps, so the next checks see only what was saved.
		controller.pause().stop().destroy();
		cache.onDestroy();
		open(false);
		assertTrue(until(() -> cache.isItemCached(uri)));
		// Both earlier items survive alongside the new download.
		assertTrue(cache.isItemCached("http://h/a") && cache.isItemCached("http://h/old"));
	}

	@Test
	public void downloadForAnotherCacheFile() throws Exception {
		open(false);
		List<Intent> done = new ArrayList<>();
		receive(AudioCacheService.BROADCAST_DOWNLOADED, done::add);
		// Starts FileDownloader directly and names another cache file, so the outcome must be
		// recorded in other.dat.
		app.startService(request(uri, new File(app.getCacheDir(), "x.mp3").getPath(), null).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
		assertTrue(until(() -> !done.isEmpty()));
		// Read back from disk to show the downloader's outcome was saved there.
		AudioCacheMap other = AudioCacheLoader.load(app, "other.dat", () -> false);
		assertEquals("x.mp3", other.getName(uri));
		assertTrue(other.getItem(uri).keep);
		assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(uri));
	}

	@Test
	public void filenamesAreDistinctAndSafe() {
		AudioCacheMap map = new AudioCacheMap(1024, null);
		// Same file name and query in different directories; the names must still differ.
		String a = map.createFilename("http://h/a/x y.mp3?q=1");
		String b = map.createFilename("http://h/b/x y.mp3?q=1");
		assertNotEquals(a, b);
		// Passing a as the message prints the offending name on failure.
		assertTrue(a, a.matches("[A-Za-z0-9._-]+"));
		// The same URI always maps to the same name.
		assertEquals(a, map.createFilename("http://h/a/x y.mp3?q=1"));
	}

	Intent request(String from, String to, String unacceptable) {
		Intent intent = new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", from).putExtra(PREFIX + "extra.TO_PATH", to);
		// Arrays.asList on a single null gives a one-element list holding null, not an empty list.
		return intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
	}

	@Test
	public void downloaderAlone() throws Exception {
		host = new Host();
		List<Intent> got = new ArrayList<>();
		// One receiver per outcome, all feeding got in arrival order.
		for (String action : new String[] {"ERROR", "CANCELLED", "DOWNLOADED", "PROGRESS"}) {
			receive(PREFIX + "FileDownloader.broadcast." + action, got::add);
		}
		// The server root, used to build sibling paths on the same host and port.
		String base = uri.substring(0, uri.lastIndexOf('/'));
		File file = new File(app.getCacheDir(), "t");
		// A cancel with no extras while nothing downloads reports CANCELLED; one for another URI is no request.
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		app.startService(cancel);
		host.pump();
		// Removing the lone CANCELLED lets the count below start from zero.
		assertTrue(got.remove(0).getAction().endsWith("CANCELLED") && got.isEmpty());
		// Expected to broadcast nothing, so the wait below counts only the three failing requests.
		app.startService(new Intent(cancel).putExtra(PREFIX + "extra.FROM_URI", base + "/other.mp3"));
		// A null destination path; its ERROR carries the invalid parameters message and comes
		// first.
		app.startService(request(uri, null, null));
		// The server answers this path as text/html, which this request rejects.
		app.startService(request(base + "/page.html", file.getPath(), "text/html"));
		// The server answers this path with 404.
		app.startService(request(base + "/missing.mp3", file.getPath(), null));
		assertTrue(until(() -> got.size() == 3));
		assertEquals(uri, got.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
		assertEquals(app.getString(R.string.error_invalid_parameters), got.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		for (Intent error : got) {
			assertTrue(error.getAction().endsWith("ERROR"));
		}
		// None of the failures leaves a file at the destination.
		assertFalse(file.exists());

		// A cancel without a URI stops the current download after its first chunk.
		body = new byte[3000000];
		gate = new CountDownLatch(1);
		got.clear();
		// text/html is rejected, but this URL answers audio/mpeg, so the download proceeds.
		app.startService(request(uri, file.getPath(), "text/html"));
		assertTrue(until(() -> !got.isEmpty()));
		// The first broadcast is PROGRESS after at least 2097152 bytes, which the server sends
		// before holding at 2200000.
		assertTrue(got.get(0).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0) >= 2097152);
		// Carries only a TIMESTAMP extra, so it names no URI and targets whatever is downloading.
		app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(PREFIX + "extra.TIMESTAMP", 1L));
		assertTrue(until(() -> got.size() == 2));
		assertEquals(uri, got.get(1).getStringExtra(PREFIX + "extra.FROM_URI"));
		assertTrue(got.get(1).getAction().endsWith("CANCELLED"));
		// Opening the gate lets the blocked read return so the partial file can be removed.
		gate.countDown();
		assertTrue(until(() -> !file.exists()));
		for (Intent result : got) {
			assertFalse(result.getAction().endsWith("DOWNLOADED"));
		}
	}
}
