/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) that carries the
 * request intent's extras plus the source URI. onHandleIntent reads the request extras into
 * sourceUrl and timestamp. downloadFile then resolves the target file, holds a Wi-Fi lock and
 * hands the transfer to Downloader with a ProgressReporter. Cancel requests arrive on the main
 * thread through onStartCommand, or through onDestroy. Both set the volatile cancelled flag and
 * the reporter's flag, which the reporter returns from each progress report.
 */
package com.mivorio.dev377547.app795739;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
  extends IntentService
{
  LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
   * hence volatile; nothing in the class sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each download, so a cancel reaches only the transfer currently running.
   */
  ProgressReporter progressReporter;
  /**
   * Identify the running download so onStartCommand can tell whether a cancel request targets it;
   * a timestamp of 0 means none was given.
   */
  private volatile String sourceUrl;
  private volatile long timestamp;
  
  public FileDownloader()
  {
    super("FileDownloader");
  }
  
  /**
   * Returns the file written, or the existing file when overwriting is off, or null on missing
   * arguments or an IOException. In the IOException case an ERROR broadcast has already been sent.
   */
  private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
  {
    if ((url == null) || (toPath == null)) {
      return null;
    }
    File destination = new File(toPath);
    File targetFile = destination;
    // A directory destination gets a name guessed from the URL, so a URL ending in "/a/report.pdf"
    // would likely land in "<dir>/report.pdf".
    if (destination.isDirectory())
    {
      String fileName = URLUtil.guessFileName(url, null, null);
      if (fileName == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      targetFile = new File(destination, fileName);
    }
    // Skipping here returns before any broadcast, yet onHandleIntent still reports the existing
    // file as DOWNLOADED.
    if ((!overwrite) && (targetFile.exists())) {
      return targetFile;
    }
    WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Appbuilder-FileDownloader");
    try
    {
      if (wifiLock != null)
      {
        // With reference counting off, one release in the finally block frees the lock however
        // often it was acquired.
        wifiLock.setReferenceCounted(false);
        try
        {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException e)
        {
          e.printStackTrace();
        }
      }
      Intent downloadingIntent = new Intent();
      downloadingIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADING");
      downloadingIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        downloadingIntent.putExtras(intent.getExtras());
      }
      downloadingIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", url);
      downloadingIntent.putExtra("com.mivorio.dev377547.app795739.extra.TO_PATH", targetFile.getAbsolutePath());
      this.broadcastManager.sendBroadcast(downloadingIntent);
      // A fresh reporter per download, carrying a copy of the request intent so its extras go into
      // every PROGRESS broadcast.
      this.progressReporter = new ProgressReporter(url, new Intent(intent));
      Downloader.download(url, targetFile, acceptHeader, unacceptableMimeTypes, this.progressReporter);
      return targetFile;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      broadcastError(url, e.getMessage(), intent);
    }
    finally
    {
      // Runs on success, IOException or any other exception, so the lock is never left held after
      // this method returns.
      if ((wifiLock != null) && (wifiLock.isHeld())) {
        wifiLock.release();
      }
    }
    return null;
  }
  
  private void broadcastCancelled(String url, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.CANCELLED");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", url);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void broadcastError(String url, String errorMessage, Intent intent)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", url);
    broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.ERROR_MESSAGE", errorMessage);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast helper uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks a running transfer as cancelled when the service is being torn down, so the reporter's
    // next progress call signals a stop.
    this.cancelled = true;
    if (this.progressReporter != null) {
      this.progressReporter.cancelled = true;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Cancel intents were already acted on in onStartCommand and only reach the queue because they
    // are passed on, so nothing is left to do here.
    if ("com.mivorio.dev377547.app795739.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    this.sourceUrl = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.FROM_URI");
    this.timestamp = intent.getLongExtra("com.mivorio.dev377547.app795739.extra.TIMESTAMP", 0L);
    String toPath = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev377547.app795739.extra.UNACCEPTABLE_MIME_TYPES");
    // Overwrite defaults to true when the extra is absent.
    boolean overwrite = intent.getBooleanExtra("com.mivorio.dev377547.app795739.extra.OVERWRITE", true);
    if ((this.sourceUrl == null) || (toPath == null))
    {
      broadcastError(this.sourceUrl, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File downloadedFile = downloadFile(this.sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Checked before the success broadcast so a cancelled download never reports DOWNLOADED, even
    // when a file was returned.
    if (this.cancelled)
    {
      broadcastCancelled(this.sourceUrl, intent);
      return;
    }
    if (downloadedFile != null)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.DOWNLOADED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", this.sourceUrl);
      broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.TO_PATH", downloadedFile.getAbsolutePath());
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
      // waiting behind queued downloads.
      if ((action != null) && (action.equals("com.mivorio.dev377547.app795739.FileDownloader.action.CANCEL")))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev377547.app795739.extra.FROM_URI");
        long cancelTimestamp = intent.getLongExtra("com.mivorio.dev377547.app795739.extra.TIMESTAMP", 0L);
        // A cancel request older than the running download does not apply to it
        boolean appliesToCurrent = (cancelTimestamp == 0L) || (this.timestamp == 0L) || (cancelTimestamp >= this.timestamp);
        // Without a URI every download is cancelled, otherwise only the matching one
        if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.sourceUrl)) && (appliesToCurrent)))
        {
          this.cancelled = true;
          if (this.progressReporter != null) {
            this.progressReporter.cancelled = true;
          }
          broadcastCancelled(this.sourceUrl, intent);
          stopSelf();
        }
      }
    }
    // Cancel intents are still passed on and queued; onHandleIntent skips them.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Receives Downloader's callbacks for one download, turning each report into a PROGRESS
   * broadcast until its flag is set.
   */
  final class ProgressReporter
    implements Downloader.ProgressListener
  {
    boolean cancelled;
    private String fromUri;
    private Intent intent;
    /**
     * Set by Downloader through setTotalBytes; until then it is 0, which sizes the buffer at the 2
     * MB floor.
     */
    private long totalBytes;
    
    ProgressReporter(String url, Intent requestIntent)
    {
      this.fromUri = url;
      this.intent = requestIntent;
    }
    
    // 5% of the total size, but at least 2 MB
    @Override
    public final int getBufferSize()
    {
      return Math.max((int)(this.totalBytes * 0.05D), 2097152);
    }
    
    // Returns true when the download should stop
    @Override
    public final boolean reportProgress(long bytesSoFar)
    {
      if (!this.cancelled)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev377547.app795739.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (this.intent != null) {
          broadcastIntent.putExtras(this.intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.FROM_URI", this.fromUri);
        broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.PROGRESS_BYTES", bytesSoFar);
        broadcastIntent.putExtra("com.mivorio.dev377547.app795739.extra.TOTAL_BYTES", this.totalBytes);
        FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
      }
      // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned on every
      // later call.
      return this.cancelled;
    }
    
    @Override
    public final void setTotalBytes(long total)
    {
      this.totalBytes = total;
    }
  }
}
