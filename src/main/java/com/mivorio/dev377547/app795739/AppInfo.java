/*
 * Looks up the app's label resource id from the application info and turns such an id into its
 * string, for the share text used when nothing else is available.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;

/**
 * The app's name, for the share text when no track text exists.
 */
public class AppInfo {

	/** The string resource id of the app's label. */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameResId) {
		return context.getString(appNameResId);
	}
}
