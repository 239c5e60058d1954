package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download per intent on the IntentService worker thread and reports each stage through
 * local broadcasts that carry the caller's extras.
 */
public class FileDownloader
  extends IntentService
{
  LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  ProgressReporter progressReporter;
  private volatile String sourceUrl;
  private volatile long timestamp;
  
  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  /**
   * Returns the target file, or null on missing input or an IOException; an existing file is
   * returned untouched unless overwrite is set.
   */
  private File downloadFile(String paramString1, String paramString2, String paramString3, Collection<String> paramCollection, boolean paramBoolean, Intent paramIntent)
  {
    if ((paramString1 == null) || (paramString2 == null)) {
      return null;
    }
    File localFile2 = new File(paramString2);
    File localFile1 = localFile2;
    // A directory target gets a file name derived from the URL, so the same URL always maps to the
    // same file within that directory.
    if (localFile2.isDirectory())
    {
      String str = URLUtil.guessFileName(paramString1, null, null);
      if (str == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      localFile1 = new File(localFile2, str);
    }
    // Skipping here means no DOWNLOADING or PROGRESS broadcast is sent for a file that already
    // exists.
    if ((!paramBoolean) && (localFile1.exists())) {
      return localFile1;
    }
    WifiManager.WifiLock localWifiLock = ((WifiManager)getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Appbuilder-FileDownloader");
    try
    {
      if (localWifiLock != null)
      {
        // Not reference counted, so the single release in finally frees it however many acquires
        // succeeded.
        localWifiLock.setReferenceCounted(false);
        try
        {
          localWifiLock.acquire();
        }
        catch (UnsupportedOperationException localUnsupportedOperationException)
        {
          // Some devices reject the lock; the download still goes ahead without it.
          localUnsupportedOperationException.printStackTrace();
        }
      }
      paramString2 = localFile1.getAbsolutePath();
      Intent localObject = new Intent();
      localObject.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADING");
      localObject.addCategory("android.intent.category.DEFAULT");
      if (paramIntent != null) {
        localObject.putExtras(paramIntent.getExtras());
      }
      localObject.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", paramString1);
      localObject.putExtra("com.mivorio.dev377547.app795739.extra.TO_PATH", paramString2);
      this.broadcastManager.sendBroadcast(localObject);
      // Kept in a field so onDestroy and a cancel intent can flag the listener mid-transfer.
      this.progressReporter = new ProgressReporter(paramString1, new Intent(paramIntent));
      Downloader.download(paramString1, localFile1, paramString3, paramCollection, this.progressReporter);
      return localFile1;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      broadcastError(paramString1, localIOException.getMessage(), paramIntent);
    }
    finally
    {
      // The finally block releases the lock on success, error and unchecked exceptions alike.
      if ((localWifiLock != null) && (localWifiLock.isHeld())) {
        localWifiLock.release();
      }
    }
    return null;
  }
  
  private void broadcastCancelled(String paramString, Intent paramIntent)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.CANCELLED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    if (paramIntent != null) {
      localIntent.putExtras(paramIntent.getExtras());
    }
    localIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastError(String paramString1, String paramString2, Intent paramIntent)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    if (paramIntent != null) {
      localIntent.putExtras(paramIntent.getExtras());
    }
    localIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", paramString1);
    localIntent.putExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Both flags are set because the listener reads its own field during the transfer and
    // onHandleIntent reads this one afterwards.
    this.cancelled = true;
    if (this.progressReporter != null) {
      this.progressReporter.cancelled = true;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if ("com.mivorio.dev377547.app795739.FileDownloader.action.CANCEL".equals(paramIntent.getAction())) {
      return;
    }
    this.sourceUrl = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.FROM_URI");
    this.timestamp = paramIntent.getLongExtra("com.mivorio.dev377547.app795739.extra.TIMESTAMP", 0L);
    String str2 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.TO_PATH");
    String str1 = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.ACCEPT_HEADER");
    ArrayList<String> localArrayList = paramIntent.getStringArrayListExtra("com.mivorio.dev377547.app795739.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwrite defaults to true, so a download replaces an existing file unless the caller opts
    // out.
    boolean bool = paramIntent.getBooleanExtra("com.mivorio.dev377547.app795739.extra.OVERWRITE", true);
    if ((this.sourceUrl == null) || (str2 == null))
    {
      broadcastError(this.sourceUrl, getString(R.string.error_invalid_parameters), paramIntent);
      return;
    }
    File localFile = downloadFile(this.sourceUrl, str2, str1, localArrayList, bool, paramIntent);
    // Checked before the result so a cancelled download reports CANCELLED rather than DOWNLOADED,
    // even if a file was returned.
    if (this.cancelled)
    {
      broadcastCancelled(this.sourceUrl, paramIntent);
      return;
    }
    if (localFile != null)
    {
      str1 = this.sourceUrl;
      str2 = localFile.getAbsolutePath();
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      if (paramIntent != null) {
        localIntent.putExtras(paramIntent.getExtras());
      }
      localIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", str1);
      localIntent.putExtra("com.mivorio.dev377547.app795739.extra.TO_PATH", str2);
      this.broadcastManager.sendBroadcast(localIntent);
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancel intents are handled here on the main thread, because onHandleIntent would only see
    // them after the current download finishes.
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ((str != null) && (str.equals("com.mivorio.dev377547.app795739.FileDownloader.action.CANCEL")))
      {
        str = paramIntent.getStringExtra("com.mivorio.dev377547.app795739.extra.FROM_URI");
        // A timestamp of 0 on either side means unknown, and the age check is then skipped.
        long l = paramIntent.getLongExtra("com.mivorio.dev377547.app795739.extra.TIMESTAMP", 0L);
        // A cancel request older than the running download does not apply to it
        boolean bool = (l == 0L) || (this.timestamp == 0L) || (l >= this.timestamp);
        // Without a URI every download is cancelled, otherwise only the matching one
        if ((str == null) || ((str.length() > 0) && (str.equals(this.sourceUrl)) && (bool)))
        {
          this.cancelled = true;
          if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
          }
          broadcastCancelled(this.sourceUrl, paramIntent);
          stopSelf();
        }
      }
    }
    // Cancel intents are still passed on and queued; onHandleIntent skips them.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  /**
   * Download listener for one transfer; setting cancelled stops both the progress broadcasts and
   * the transfer.
   */
  final class ProgressReporter
    implements Downloader.ProgressListener
  {
    boolean cancelled;
    private String fromUri;
    private Intent intent;
    private long totalBytes;
    
    ProgressReporter(String paramString, Intent paramIntent)
    {
      this.fromUri = paramString;
      this.intent = paramIntent;
    }
    
    // 5% of the total size, but at least 2 MB
    @Override
    public final int getBufferSize()
    {
      // Example: a 100 MB total gives 5 MB, a 10 MB total gives 2 MB; an unknown total of 0 also
      // gives 2 MB.
      return Math.max((int)(this.totalBytes * 0.05D), 2097152);
    }
    
    // Returns true when the download should stop
    @Override
    public final boolean reportProgress(long paramLong)
    {
      if (!this.cancelled)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (this.intent != null) {
          localIntent.putExtras(this.intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", this.fromUri);
        localIntent.putExtra("com.mivorio.dev377547.app795739.extra.PROGRESS_BYTES", paramLong);
        localIntent.putExtra("com.mivorio.dev377547.app795739.extra.TOTAL_BYTES", this.totalBytes);
        FileDownloader.this.broadcastManager.sendBroadcast(localIntent);
      }
      // Returning the flag lets the downloader stop at its next progress report.
      return this.cancelled;
    }
    
    @Override
    public final void setTotalBytes(long paramLong)
    {
      this.totalBytes = paramLong;
    }
  }
}
