package com.mivorio.dev230101.app298726;

import android.content.Context;

/**
 * The title of an activity of the app, by its index in the activity class names: the string
 * named after the class, as in Audio33103_activity_title.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String getTitle(Context context, int index) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if ((index < 0) || (index >= classNames.length)) {
			return context.getString(R.string.app_name);
		}
		int resId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
		return (resId != 0) ? context.getString(resId) : classNames[index];
	}
}
