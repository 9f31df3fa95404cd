/*
 * Formats a millisecond duration as minutes and zero-padded seconds.
 */
package com.mivorio.dev230101.app298726;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as minutes and seconds: 65000 gives "1:05".
	 */
	static String format(int milliseconds) {
		// Negative input clamps to zero; 1999 truncates to 1 second.
		int seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
