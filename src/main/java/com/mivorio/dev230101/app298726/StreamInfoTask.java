package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the track-info helper.
public class StreamInfoTask extends TrackInfoTask<String> {
	public StreamInfoTask(ListenerStatsAsyncResponse response) {
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}
}
