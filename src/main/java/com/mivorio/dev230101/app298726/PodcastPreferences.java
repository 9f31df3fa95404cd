package com.mivorio.dev230101.app298726;

import android.content.Context;

final class PodcastPreferences {
	private static final String PREFS_NAME = "com.mivorio.dev230101.app298726.PodcastPreferences";

	private PodcastPreferences() {
	}

	/**
	 * The player type kept in the preferences, STREAM when none is set.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
