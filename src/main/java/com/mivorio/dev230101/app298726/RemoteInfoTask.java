package com.mivorio.dev230101.app298726;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on a server, given its URL, and hands an AudioItem, or null when it
 * can't be read, to the callback.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {
	private final AsyncResponse<AudioItem> response;

	public RemoteInfoTask(AsyncResponse<AudioItem> response) {
		this.response = response;
	}

	@Override
	protected Void doInBackground(String... params) {
		String url = params[0];
		AudioItem result = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network sources take the form with headers; the plain one reads only local paths.
			retriever.setDataSource(url, new HashMap<String, String>());
			result = readTags(retriever, url, AudioItem.Type.REMOTE_FILE);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		} finally {
			release(retriever);
		}

		if (!isCancelled() && (response != null)) {
			response.onResult(result);
		}
		return null;
	}
}
