package com.mivorio.dev377547.app795739;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is an outside service and not part of this app. The screens
 * call it to show ads in their contentAdLayout and to reset ads on restart; this stand-in shows
 * nothing and leaves the container empty.
 */
public class AdManager {

	public static void showAds(Activity activity, LinearLayout container) {
	}

	public static void resetAds() {
	}
}
