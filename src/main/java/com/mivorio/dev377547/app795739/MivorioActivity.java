/*
 * Acts as a template for the screens: subclasses answer abstract questions (toolbar on, detail
 * screen, parent class names, window colour), and the base acts on the answers in onCreate,
 * onPostCreate and Up navigation. Up goes through findParent, which resolves the first listed
 * parent class name against the package manager, while detail screens simply finish. A Handler
 * carries the delayed ad callback, which onDestroy cancels so that it cannot run on a destroyed
 * screen.
 */
package com.mivorio.dev377547.app795739;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the playlist screens. onCreate calls the screen's setContentView() hook and sets up the
 * toolbar of its layout (R.id.toolbar) as the action bar, with Up navigation when a parent screen
 * can be reached. Once the screen has built its views the toolbar colour is handed to
 * onToolbarSwatchReady, and onDelayedAdLoad runs once some seconds later.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** How long after onCreate onDelayedAdLoad runs, in milliseconds. */
	private static final long AD_LOAD_DELAY = 5000L;

	/**
	 * Bound to the looper of the thread that constructs the activity, which for an activity is the
	 * main thread.
	 */
	private final Handler adHandler = new Handler();

	private final Runnable adLoader = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Whether the parent screens of an activity can be reached. The screens pass the name of their
	 * theme ("material"); Up navigation only depends on a parent activity of this app being named
	 * in getParentClassNamesArray().
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String theme) {
			// The activity must be a MivorioActivity, or the cast throws; the theme argument does
			// not affect the result.
			return findParent((MivorioActivity) activity) != null;
		}
	}

	/** An intent for the first parent class that is an activity of this app, or null. */
	private static Intent findParent(MivorioActivity activity) {
		for (String className : activity.getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(activity, className);
			// resolveActivity gives null when no component with that class name is registered, so
			// names of absent screens are skipped.
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				return intent;
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// Both branches use this view, so every screen's layout needs a view with this id.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			// The support action bar exists here because setSupportActionBar was just given the
			// toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
		} else {
			toolbar.setVisibility(View.GONE);
		}
		// Posted once; if the screen is destroyed within the five seconds, onDestroy removes it.
		adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has inflated its music controls by now. The text colour is left to
		// the screen's toolbar theme (-1).
		int toolbarColor = isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1;
		// setStatusBarColor exists only from API 21, so older devices keep their status bar
		// colour.
		if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(toolbarColor);
		}
		// The text colour is always -1 here, and with the toolbar off the background colour is -1
		// as well.
		onToolbarSwatchReady(toolbarColor, -1);
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(adLoader);
		super.onDestroy();
	}

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int stringResId) {
		// With the toolbar disabled there is no support action bar, so the window title is set
		// instead.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(stringResId);
		} else {
			setTitle(stringResId);
		}
	}

	/** Called once, some seconds after onCreate, for ads that could not be shown at first. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar colours, for the music controls: background and text colour, -1 where none is
	 * known.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

	/**
	 * Ends the screens' onCreateOptionsMenu(Menu), after they inflated their own menu. The base adds
	 * no items of its own; the screens always pass false as flag.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// Returns the framework default, which neither the inflater nor the flag affects.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		// Gives null when no listed parent resolves, so there is then no Up target.
		return findParent(this);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// A detail screen goes back to the screen it was opened from.
		if (isDetailActivity()) {
			finish();
			return true;
		}
		// Otherwise the support library navigates to the intent from
		// getSupportParentActivityIntent().
		return super.onSupportNavigateUp();
	}

	/**
	 * Screen title and type for analytics. Analytics is an outside service that this app does not
	 * include, so nothing is sent.
	 */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** If true, the status bar takes the toolbar colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Whether Up navigation to a parent screen is offered. */
	protected abstract boolean isParentReachable();

	/** Class names of the parent screens, the first reachable one being the target of Up. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen offers Up, which closes it. */
	protected abstract boolean isDetailActivity();
}
