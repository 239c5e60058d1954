/*
 * Streams an HTTP response into a temporary file and renames it over the target once complete. The
 * listener sizes the buffer, learns the length, gets a report after each filled buffer and may
 * stop the transfer. Cleanup runs in nested finally blocks: the inner one closes both streams, and
 * the outer one deletes the part file unless the rename succeeded and always disconnects.
 */
package com.mivorio.dev377547.app795739;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Transfers a URL into a file over HTTP. The data goes to a ".part" file beside the target that
 * is renamed to the target only once the transfer is complete, so a failed or cancelled transfer
 * leaves no file at the target.
 */
public class Downloader
{
	public interface ProgressListener
	{
		/** How many bytes to transfer between two progress reports. */
		int getBufferSize ();

		/** Returns true when the download should stop. */
		boolean reportProgress (long bytesSoFar);

		/** The length of the download; 0 when unknown. */
		void setTotalBytes (long total);
	}

	/**
	 * Returns normally when the file is complete or the listener stopped the transfer; an error
	 * status, an unacceptable content type or a failed transfer throws an IOException whose
	 * message can be shown.
	 */
	public static void download (String url, File target, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener)
			throws IOException
	{
		HttpURLConnection connection =
				(HttpURLConnection) new URL (url).openConnection ();
		File partFile = new File (target.getPath () + ".part");
		boolean complete = false;
		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty ("Accept", acceptHeader);
			}

			int code = connection.getResponseCode ();
			// Only 2xx counts as success; a 404, for example, gives a message such as "url: 404
			// Not Found".
			if (code < 200 || code >= 300)
			{
				throw new IOException (url + ": " + code + " " +
						connection.getResponseMessage ());
			}

			String type = connection.getContentType ();
			// Only the media type before any parameters is compared, lower-cased, so "Text/HTML;
			// charset=utf-8" is checked as "text/html" and the collection must hold lower-case
			// entries.
			if (type != null && unacceptableMimeTypes != null &&
					unacceptableMimeTypes.contains (
							type.split (";")[0].trim ().toLowerCase ()))
			{
				throw new IOException (url + ": unacceptable content type " + type);
			}

			// getContentLength() gives -1 when the length is unknown, and clamping turns that into
			// 0.
			listener.setTotalBytes (Math.max (connection.getContentLength (), 0));

			byte[] buffer = new byte[listener.getBufferSize ()];
			long bytesSoFar = 0;
			InputStream in = connection.getInputStream ();
			OutputStream out = new FileOutputStream (partFile);
			try
			{
				int filled;
				do
				{
					filled = 0;
					int count;
					// Fills the whole buffer before reporting, so reports come every
					// getBufferSize() bytes except the last; a short final buffer ends the outer
					// loop.
					while (filled < buffer.length &&
							(count = in.read (buffer, filled,
									buffer.length - filled)) > 0)
					{
						filled += count;
					}
					out.write (buffer, 0, filled);
					bytesSoFar += filled;
					// Returning here leaves complete false, so the outer finally deletes the part
					// file and the target is untouched.
					if (listener.reportProgress (bytesSoFar))
					{
						return;
					}
				}
				while (filled == buffer.length);
			}
			finally
			{
				out.close ();
				in.close ();
			}

			if (!partFile.renameTo (target))
			{
				throw new IOException (target.getPath () + ": cannot be written");
			}
			complete = true;
		}
		finally
		{
			if (!complete)
			{
				partFile.delete ();
			}
			connection.disconnect ();
		}
	}
}
