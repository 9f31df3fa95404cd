package com.mivorio.dev230101.app298726;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written by a helper.
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
