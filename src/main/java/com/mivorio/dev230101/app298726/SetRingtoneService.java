package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. Audio33103 starts it
 * from the item menu with these extras:
 *  - ...SetRingtoneService.AUDIO_ITEM: the AudioItem; an asset is read from the app's assets,
 *    any other track from its uri.
 *  - ...SetRingtoneService.AUDIO_FOLDER: the assets folder of the playlist, null or empty for the
 *    assets' root.
 *  - ...SetRingtoneService.RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 *    TYPE_ALARM.
 *
 * The sound is copied into the public Ringtones, Notifications or Alarms folder, registered with
 * the media store as that kind of sound and set as the default for its type. The local broadcast
 * ...SetRingtoneService.RINGTONE_SET tells of success, ...SetRingtoneService.ERROR of a failed
 * step.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app298726.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app298726.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app298726.SetRingtoneService.RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app298726.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app298726.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = BROADCAST_ERROR;

		try {
			File file = copySound(audioItem, folder, type);
			Uri uri = addToMediaStore(file, audioItem, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | SecurityException ex) {
			ex.printStackTrace();
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * The public folder for sounds of this type.
	 */
	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Copies the sound into the type's public folder under its own file name and returns the copy.
	 */
	private File copySound(AudioItem audioItem, String folder, int type) throws IOException {
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
		directory.mkdirs();
		File file = new File(directory, AudioItem.getFileName(audioItem.uri));

		InputStream in = openSound(audioItem, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		return file;
	}

	private InputStream openSound(AudioItem audioItem, String folder) throws IOException {
		if (audioItem.isAsset()) {
			String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + audioItem.uri : audioItem.uri;
			return getAssets().open(path);
		}

		URLConnection connection = new URL(audioItem.uri).openConnection();
		connection.setConnectTimeout(DownloadManager.TIMEOUT_MILLIS);
		connection.setReadTimeout(DownloadManager.TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	/**
	 * Registers the file with the media store as a sound of this type, in place of an earlier row
	 * for the same file, and returns its content uri (null when the store refuses it).
	 */
	private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
		String path = file.getAbsolutePath();
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}
}
