package com.mivorio.dev230101.app298726;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes when done,
 * and hands an AudioItem, or null when the file can't be read, to the callback.
 */
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final AsyncResponse<AudioItem> response;

	public LocalFileInfoTask(AsyncResponse<AudioItem> response) {
		this.response = response;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		AudioItem result = null;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			result = readTags(retriever, null, AudioItem.Type.ASSET);
		} catch (RuntimeException ex) {
			// The retriever throws IllegalArgumentException or RuntimeException for a file it
			// can't read.
			ex.printStackTrace();
		} finally {
			release(retriever);
			try {
				afd.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (!isCancelled() && (response != null)) {
			response.onResult(result);
		}
		return null;
	}
}
