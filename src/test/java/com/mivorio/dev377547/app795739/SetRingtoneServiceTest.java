/*
 * Runs SetRingtoneService under Robolectric by starting it with the same extras the screens send,
 * then checks the local broadcast it answers with. setUp registers a receiver that records each
 * broadcast's action, with the prefix removed, in results. set() starts the service and waits
 * until a new entry appears, then returns it. One test checks that an asset becomes the default
 * sound of each type byte for byte, under a separate URI per type. The other checks that a live
 * stream is refused with ERROR and a toast naming the alarm sound.
 */
package com.mivorio.dev377547.app795739;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started the way the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix shared by the service's extra keys and its broadcast actions; stripping it in the
	 * receiver leaves bare names such as "RINGTONE_SET" or "ERROR".
	 */
	static final String P = "com.mivorio.dev377547.app795739.SetRingtoneService.";

	final Application app = RuntimeEnvironment.getApplication ();
	/**
	 * Broadcasts arrive in order, and set() reads the entry at the size it saw before starting, so
	 * results from earlier calls in the same test are not mistaken for the new one.
	 */
	final List<String> results = new ArrayList<> ();

	@Before
	public void setUp ()
	{
		IntentFilter filter = new IntentFilter (P + "RINGTONE_SET");
		filter.addAction (P + "ERROR");
		// A filter rejects an intent carrying a category the filter lacks, so adding DEFAULT lets
		// broadcasts that carry it match; intents with no category match either way.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				results.add (intent.getAction ().replace (P, ""));
			}
		}, filter);
	}

	/** Starts the service with the screens' extras and waits for its broadcast. */
	String set (AudioItem item, int type) throws InterruptedException
	{
		Intent intent = new Intent (app, SetRingtoneService.class);
		intent.putExtra (P + "AUDIO_ITEM", item);
		// The cast makes the key present with a null String value rather than absent, as the
		// screens send it.
		intent.putExtra (P + "AUDIO_FOLDER", (String) null);
		intent.putExtra (P + "RINGTONE_TYPE", type);
		int before = results.size ();
		Robolectric.buildService (SetRingtoneService.class, intent).create ().startCommand (0, 1);
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
		// round so posted broadcasts are delivered; if none arrives, results.get throws and the
		// test fails.
		for (int i = 0; i < 500 && results.size () == before; i++)
		{
			Thread.sleep (10);
			shadowOf (getMainLooper ()).idle ();
		}
		return results.get (before);
	}

	@Test
	public void assetBecomesDefaultOfEachType () throws Exception
	{
		byte[] asset = read (app.getAssets ().open ("tone.wav"));
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE,
				RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM })
		{
			AudioItem item = new AudioItem ("tone.wav", "Tone", null, AudioItem.TrackType.ASSET);
			assertEquals ("RINGTONE_SET", set (item, type));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri (app, type);
			assertArrayEquals (asset, read (app.getContentResolver ().openInputStream (sound)));
		}
		// Different URIs for ringtone and alarm show each type got its own copy rather than
		// sharing one entry.
		assertNotEquals (RingtoneManager.getActualDefaultRingtoneUri (app, RingtoneManager.TYPE_RINGTONE),
				RingtoneManager.getActualDefaultRingtoneUri (app, RingtoneManager.TYPE_ALARM));
	}

	/**
	 * Closes the stream even when reading throws.
	 */
	static byte[] read (InputStream in) throws IOException
	{
		try
		{
			return in.readAllBytes ();
		}
		finally
		{
			in.close ();
		}
	}

	@Test
	public void liveStreamIsRefusedWithScreensMessage () throws Exception
	{
		AudioItem item = new AudioItem ("http://127.0.0.1:9/live", "Live", null,
				AudioItem.TrackType.STREAM);
		assertEquals ("ERROR", set (item, RingtoneManager.TYPE_ALARM));
		// The expected toast is the live-stream message formatted with the alarm-sound label,
		// matching the TYPE_ALARM passed to set().
		assertEquals (app.getString (R.string.unable_to_set_live_stream,
				app.getString (R.string.alarm_sound)), ShadowToast.getTextOfLatestToast ());
	}
}
