package com.mivorio.dev230101.app298726;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Track info from the item menu of the screen, for an asset, a station file and the station's
 * live stream, and its cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String LS = System.getProperty("line.separator");
	private StationServer station;
	private Host host;
	private Audio33103 a;

	@Before
	public void setUp() throws Exception {
		station = StationServer.start(8000, new File("src/main/assets"));
		host = new Host();
		a = Robolectric.buildActivity(Audio33103.class).setup().get();
		host.pumpUntil(() -> Audio33103_PlaylistManager.getStatus(a) == PlaylistStatus.SAVED, 30000);
	}

	@After
	public void tearDown() {
		station.stop();
	}

	private void select(String uri) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (uri.equals(adapter.getItem(i).uri)) {
				RoboMenuItem item = new RoboMenuItem(i);
				item.setGroupId(6);
				a.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no row " + uri);
	}

	/**
	 * Waits for the info dialog and closes it with OK, giving its title, artist, album, year,
	 * listener block and description ("-" for a hidden one).
	 */
	private String info() throws Exception {
		assertTrue(host.pumpUntil(() -> a.showingTrackInfo && (ShadowDialog.getLatestDialog() instanceof AlertDialog), 15000));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder s = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView v = d.findViewById(id);
			s.append((v.getVisibility() == View.VISIBLE) ? v.getText() : "-").append('|');
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// Robolectric's showDialog calls onPrepareDialog only when it creates the dialog; a
		// device prepares it on every show.
		a.removeDialog(2);
		return s.toString();
	}

	/**
	 * Keys a descriptor by the first bytes it reads (each asset's header differs), as a device's
	 * decoder finds a file's tags in its bytes.
	 */
	private static String bytesKey(byte[] bytes) {
		return "bytes:" + Arrays.hashCode(Arrays.copyOf(bytes, 256));
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer b = ByteBuffer.allocate(256);
			try {
				new FileInputStream(fd).getChannel().read(b, offset);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			return bytesKey(b.array());
		});
		String key = bytesKey(Files.readAllBytes(Paths.get("src/main/assets/beep.wav")));
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep One");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tester");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
		ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		select("beep.wav");
		assertEquals("Beep One|Tester|Sounds|2021|-|A short high beep.|", info());
	}

	@Test
	public void stationFileShowsItsTagsOrJustItsTitle() throws Exception {
		String chime = "http://localhost:8000/chime.wav";
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Two");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells Inc");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		select(chime);
		assertEquals("Chime Two|Bells Inc|-|1999|-|From the station.|", info());

		// A file the retriever can't read still gives the dialog, with the playlist's title.
		String bell = "http://localhost:8000/bell.wav";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bell), new IllegalArgumentException("bad file"));
		select(bell);
		assertEquals("bell|-|-|-|-|From the station.|", info());
	}

	@Test
	public void liveStreamShowsListenersWhileTheStationRuns() throws Exception {
		try (InputStream listener = new URL("http://localhost:8000/stream").openStream()) {
			listener.read();
			select("http://localhost:8000/stream");
			assertEquals("Local Station" + LS + LS + "Test tone, 440 Hz|-|-|-|Stream is online" + LS
					+ "Listeners: 1 (1 unique)" + LS + "Peak listeners: 1" + LS + "Max listeners: 32" + LS
					+ "Bitrate: 64 kbps|From the station.|", info());
		}

		station.stop();
		select("http://localhost:8000/stream");
		assertEquals("Local Station|-|-|-|-|From the station.|", info());
	}

	@Test
	public void cancellingProgressCancelsTheTask() throws Exception {
		station.stop();
		AsyncTask task;
		// A server that takes the request and never answers keeps the task waiting.
		try (ServerSocket hung = new ServerSocket(8000, 5, InetAddress.getByName("127.0.0.1"))) {
			select("http://localhost:8000/stream");
			task = a.trackInfoTask;
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.cancel();
			host.pump();
			assertTrue(task.isCancelled());
			assertFalse(progress.isShowing());
		}
		// The task now fails to read the page and finishes without a result.
		assertTrue(host.pumpUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000));
		assertFalse(a.showingTrackInfo);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
