package com.mivorio.dev230101.app298726;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's details. Each subclass hands its result to its callback from
 * the background thread (the callback posts to the main thread itself) unless it was cancelled,
 * so a cancelled task hands nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

	/**
	 * Reads the title, artist, album and year of the retriever's data source into an item.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
		AudioItem result = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
		result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return result;
	}

	/**
	 * Frees the retriever's native resources; newer platforms declare an IOException for it.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
