/*
 * Used for time labels. Locale.US keeps the digits ASCII whatever the device locale.
 */
package com.mivorio.dev377547.app795739;

import java.util.Locale;

/**
 * Formats a playback position or duration.
 */
public class TimeFormatter {

	/** Milliseconds as minutes:seconds, e.g. 83000 as "1:23". */
	public static String format(int position) {
		// Truncates, so 83999 also gives "1:23". Minutes are not wrapped into hours, so 3723000
		// gives "62:03".
		int seconds = position / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
