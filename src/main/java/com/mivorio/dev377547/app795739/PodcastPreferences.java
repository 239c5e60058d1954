/*
 * Reads app settings from the default shared preferences.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

	/** The player type stored under "player_type"; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// The stored string must exactly match a PlayerType constant name, since valueOf looks it
		// up by name.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
