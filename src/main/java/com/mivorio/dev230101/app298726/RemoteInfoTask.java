package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the track-info helper.
public class RemoteInfoTask extends TrackInfoTask<String> {
	public RemoteInfoTask(AsyncResponse<AudioItem> response) {
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
}
