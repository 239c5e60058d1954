/*
 * Deletes files on a background thread and hands one combined result to the listener on the main
 * thread. A null listener drops the result.
 */
package com.mivorio.dev377547.app795739;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
public class AsyncFileDeleter extends AsyncTask<String,Void,Boolean>
{
	public interface DeleteResultListener
	{
		void onDeleteResult (boolean status);
	}

	private final DeleteResultListener listener;

	public AsyncFileDeleter (DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			// The non-short-circuit &= still tries every remaining path after a failure. An empty
			// path list returns true.
			deleted &= new File (path).delete ();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute (Boolean deleted)
	{
		if (listener != null)
		{
			listener.onDeleteResult (deleted);
		}
	}
}
