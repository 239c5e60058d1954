/*
 * Resolves colours from themes. getThemeColor reads colorPrimary through a wrapper for the given
 * theme, and the other helpers derive text and dimmed colours from such a colour.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours for the music controls, taken from the toolbar theme (the theme attribute
 * R.attr.toolbar_theme).
 */
public class ThemeUtils {

	/** The resource id a theme attribute points at, or 0 when the theme does not set it. */
	public static int getAttrResourceId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so a reference is followed; resourceId stays 0 when the attribute
		// holds a literal value.
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The colour of a toolbar theme: colorPrimary as seen through that theme. */
	public static int getThemeColor(Context context, int themeResId) {
		return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
	}

	/** Text and icon colour that contrasts with a background colour: white or black. */
	public static int getTextColor(int backgroundColor) {
		// For example, mid-grey 0xff808080 has a luminance of about 0.22, so it gets white text.
		return ColorUtils.calculateLuminance(backgroundColor) < 0.5 ? 0xffffffff : 0xff000000;
	}

	/** A dimmer colour for the shuffle and repeat indicators: halfway from the active colour to the theme colour. */
	public static int getInactiveColor(int themeColor, int activeColor) {
		// For example, a white active colour over a black theme gives 0xff7f7f7f, because each
		// half is truncated.
		return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
	}

	/** The colour value of a theme attribute, 0 when the theme does not set it. */
	public static int getAttrColor(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
		int color = a.getColor(0, 0);
		// The array must not be read after recycle, so the colour is taken out first.
		a.recycle();
		return color;
	}
}
