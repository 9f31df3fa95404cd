package com.mivorio.dev230101.app298726;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not rebuilt here: it shows no ad and hides the ad space.
 */
final class AdManager {
	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	static void onRestart() {
	}
}
