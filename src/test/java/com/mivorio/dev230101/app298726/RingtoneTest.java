/*
 * Robolectric tests of setting a track as the ringtone, notification or alarm sound from the
 * Audio33103 item menu, covering the storage and write-settings permission steps and the refusals.
 * A Media provider under the "media" authority records the rows inserted through it. A receiver
 * collects the RINGTONE_SET and ERROR broadcasts in results. Some tests wait for the service to
 * finish and check the copied file and row with assertSet; others check only which service start
 * the activity queued, read with started.
 */
package com.mivorio.dev230101.app298726;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String PREFIX = "com.mivorio.dev230101.app298726.SetRingtoneService.";

	/** The device's media store: keeps the inserted rows by id. */
	public static class Media extends ContentProvider {
		/**
		 * Inserted values keyed by id; assertSet reads them back to check the row that a default
		 * sound uri points to.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			// Ids run 1, 2, 3 in insert order. After the put, the size equals the new key, so the
			// returned uri ends in the same id: the first insert is stored under 1 and returned as
			// .../1. The method is synchronized so the size read and the put happen together.
			rows.put(rows.size() + 1L, values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<>();
	private Media media;
	private Host host;
	private Audio33103 activity;

	@Before
	public void setUp() throws Exception {
		// Registers Media under the authority the MediaStore uris use and makes external storage
		// look mounted; the refusal tests change these.
		media = Robolectric.setupContentProvider(Media.class, "media");
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		host = new Host();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		activity = Robolectric.buildActivity(Audio33103.class).setup().get();
		// The wait's result is not asserted, so a slow load shows up only in the tests' own
		// asserts.
		host.pumpUntil(() -> Audio33103_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED, 30000);
	}

	private void select(int group, int position) {
		// The group picks the kind of sound (1 ringtone, 2 notification, 3 alarm, as the first
		// test pairs them) and the id picks the row. There is no pump, so callers read the queued
		// start or dialog directly.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private void grant() {
		shadowOf(app).grantPermissions(STORAGE);
	}

	private void setCanWrite(int mode) {
		// Sets this app's WRITE_SETTINGS app-op; MODE_ERRORED leaves the app unable to change
		// system settings until MODE_ALLOWED is set.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	private void clickOk(int messageId) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fails unless the newest dialog shows exactly the given message, then presses its
		// positive button and pumps.
		assertEquals(activity.getString(messageId), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** The service, item file and type of the next service start, null for none. */
	private String started() {
		// getNextStartedService takes the intent off the queue, so a second call sees only later
		// starts. The type shows as -1 when the extra is missing.
		Intent intent = shadowOf(app).getNextStartedService();
		return (intent == null) ? null : intent.getComponent().getShortClassName() + " "
				+ ((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri + " " + intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
	}

	private void assertSet(String dir, String file, int type, byte[] data) throws Exception {
		File copy = new File(getExternalStoragePublicDirectory(dir), file);
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		// The default sound uri for the type ends with the provider id, which finds the inserted
		// row.
		ContentValues row = media.rows.get(ContentUris.parseId(getActualDefaultRingtoneUri(app, type)));
		assertEquals(copy.getAbsolutePath(), row.getAsString(DATA));
		// The three flags must sum to the type, so an alarm row gives TYPE_ALARM only with
		// IS_ALARM alone set; a row flagged for two kinds matches no single type.
		assertEquals(type, (row.getAsBoolean(IS_RINGTONE) ? TYPE_RINGTONE : 0) + (row.getAsBoolean(IS_NOTIFICATION) ? TYPE_NOTIFICATION : 0)
				+ (row.getAsBoolean(IS_ALARM) ? TYPE_ALARM : 0));
	}

	private byte[] asset(String name) throws Exception {
		return app.getAssets().open(name).readAllBytes();
	}

	@Test
	public void setsEachKindOfSoundFromTheItemMenu() throws Exception {
		grant();
		String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
		String[] files = {"beep.wav", "chime.wav", "bell.wav"};
		int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
		// Row i through group i + 1 sets that row's asset as ringtone, notification and alarm in
		// turn. Each request ends in one broadcast, so the wait counts up to i + 1 and
		// results.get(i) belongs to this request.
		for (int i = 0; i < 3; i++) {
			select(i + 1, i);
			int count = i + 1;
			assertTrue(host.pumpUntil(() -> results.size() == count, 10000));
			assertEquals(PREFIX + "RINGTONE_SET", results.get(i));
			assertSet(dirs[i], files[i], types[i], asset(files[i]));
		}
	}

	@Test
	public void withoutWriteSettingsTheSettingsPageOpensAndTheRequestResumes() throws Exception {
		setCanWrite(AppOpsManager.MODE_ERRORED);
		grant();
		select(1, 2);
		// Without the write-settings app-op nothing starts yet. The dialog explains why, and its
		// OK opens the settings page with request code 50.
		assertNull(started());
		clickOk(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
		assertEquals(50, started.requestCode);

		setCanWrite(AppOpsManager.MODE_ALLOWED);
		// Returning from the settings page with the op now allowed resumes the held request: row
		// 2, bell.wav, as type 1.
		activity.onActivityResult(50, 0, null);
		assertEquals(".SetRingtoneService bell.wav 1", started());
	}

	@Test
	public void storagePermissionIsRequestedAndARefusalLeavesNothingPending() throws Exception {
		select(2, 1);
		// With no rationale due, the permission is asked for at once, without a dialog first,
		// using request code 2.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		grant();
		activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PERMISSION_GRANTED});
		assertEquals(".SetRingtoneService chime.wav 2", started());

		shadowOf(app).denyPermissions(STORAGE);
		// With a rationale due, the dialog comes first and its OK asks with request code 3. After
		// a denial, a later return with code 50 must start nothing, so the refused request was
		// dropped.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(3, 0);
		clickOk(R.string.file_save_permission_request);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PERMISSION_DENIED});
		grant();
		activity.onActivityResult(50, 0, null);
		assertNull(started());
	}

	@Test
	public void refusesWithoutStorageTelephonyOrForALiveStream() throws Exception {
		grant();
		// With storage unmounted, the alarm request is refused with a toast naming the alarm
		// sound.
		ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
		select(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		// A device with no phone radio refuses a ringtone but still accepts a notification sound.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(started());
		select(2, 0);
		assertEquals(".SetRingtoneService beep.wav 2", started());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("live", "Live");
		expander.setTracks(new String[]{"http://127.0.0.1:1/stream"}, new String[]{"Live"}, new String[]{""}, new String[]{"stream"});
		Audio33103_PlaylistManager.setCurrentPlaylist(expander.build());
		// The broadcast makes the screen take up the one-stream playlist set just above, so row 0
		// is now a live stream and is refused.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev230101.app298726.Audio33103.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.pump();
		select(2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void readsARemoteTrackFromItsUriAndReportsAFailedRead() throws Exception {
		byte[] data = asset("chime.wav");
		// Port 0 lets the system pick a free port. Only /tone.wav has a handler, so gone.wav gets
		// a not-found answer and the read fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		for (String file : new String[]{"tone.wav", "gone.wav"}) {
			Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "RINGTONE_TYPE", TYPE_ALARM);
			app.startService(intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(base + file, "Tone", null, AudioItem.Type.REMOTE_FILE)));
			// Each start is waited on until one more result arrives, so the two results keep the
			// start order.
			int count = results.size() + 1;
			assertTrue(host.pumpUntil(() -> results.size() == count, 10000));
		}
		server.stop(0);
		assertEquals(List.of(PREFIX + "RINGTONE_SET", PREFIX + "ERROR"), results);
		assertSet(DIRECTORY_ALARMS, "tone.wav", TYPE_ALARM, data);
		// The failed read inserts no row, leaving just the one from tone.wav.
		assertEquals(1, media.rows.size());
	}
}
