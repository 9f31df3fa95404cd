package com.mivorio.dev230101.app298726;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written by the track-info helper.
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public LocalFileInfoTask(AsyncResponse<AudioItem> response) {
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		return null;
	}
}
