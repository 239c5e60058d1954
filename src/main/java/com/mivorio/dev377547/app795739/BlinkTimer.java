/*
 * Ticks are driven through a main-looper Handler, and the running flag gates both starting and
 * rescheduling. The first tick therefore comes one interval after start(), not at once.
 */
package com.mivorio.dev377547.app795739;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer
{

	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler (Looper.getMainLooper ());

	private final Runnable tick;

	private boolean running;

	private final Runnable repeater = new Runnable ()
	{
		@Override
		public void run ()
		{
			tick.run ();
			if (running) {
				// If tick restarted the timer through stop() and start(), a repeater is already
				// queued, and removing it first keeps exactly one pending.
				handler.removeCallbacks (this);
				handler.postDelayed (this, INTERVAL);
			}
		}
	};

	public BlinkTimer (Runnable tick)
	{
		this.tick = tick;
	}

	public void start ()
	{
		if (!running) {
			running = true;
			handler.postDelayed (repeater, INTERVAL);
		}
	}

	public void stop ()
	{
		running = false;
		handler.removeCallbacks (repeater);
	}
}
