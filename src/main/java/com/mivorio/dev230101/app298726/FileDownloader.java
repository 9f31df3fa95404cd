package com.mivorio.dev230101.app298726;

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

/**
 * A service that downloads files in background.
 *
 * A start intent with the following action cancels the current download:
 *  - com.mivorio.dev230101.app298726.FileDownloader.action.CANCEL<br>
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: The URI to be cancelled. If absent, the current download is cancelled.
 *    - Extra com.mivorio.dev230101.app298726.extra.TIMESTAMP: Timestamp of request (a cancel request older than the current download is ignored)
 *
 * Each start intent is handled as a download request with the following extras:<br>
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: The URI that you want to download.<br>
 *    - Extra com.mivorio.dev230101.app298726.extra.TO_PATH: The absolute path on device where downloaded file will be saved.<br>
 *    - Extra com.mivorio.dev230101.app298726.extra.ACCEPT_HEADER (optional): The value of HTTP header “Accept” when initiating the request
 *    - Extra com.mivorio.dev230101.app298726.extra.UNACCEPTABLE_MIME_TYPES (optional): A string array list of MIME types that are not accepted
 *    - Extra com.mivorio.dev230101.app298726.extra.OVERWRITE (optional): Default is true. If a file with the same name already exists, specify true to overwrite or false otherwise.
 *    - Extra com.mivorio.dev230101.app298726.extra.TIMESTAMP: Timestamp of request
 *    - Extra ...: Any other values you pass into the intent extra values will also be sent back in the broadcasts about the download.<br>
 *
 * This service sends the following local broadcasts to inform the client of progress, completion or errors:
 *  - com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADING: This action is sent before starting the file download operation.
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: The URI that you want to download
 *    - Extra com.mivorio.dev230101.app298726.extra.TO_PATH: The absolute path on device where downloaded file will be saved
 *    - Extra ...: Extra values that were sent with the request will be posted back as is.
 *  - com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADED: This action is sent after a file is downloaded successfully and is ready for use.
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: Downloaded URI
 *    - Extra com.mivorio.dev230101.app298726.extra.TO_PATH: Accessible absolute path of downloaded file
 *    - Extra ...: Extra values that were sent with the request will be posted back as is.
 *  - com.mivorio.dev230101.app298726.FileDownloader.broadcast.CANCELLED: This action is sent after download of a file has been cancelled.
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: Cancelled URI
 *    - Extra ...: Extra values that were sent with the request will be posted back as is.
 *  - com.mivorio.dev230101.app298726.FileDownloader.broadcast.ERROR: This action is sent when an error is encountered while attempting to download the file.
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: Failed URI
 *    - Extra com.mivorio.dev230101.app298726.extra.ERROR_MESSAGE: Error message
 *    - Extra ...: Extra values that were sent with the request will be posted back as is.
 *  - com.mivorio.dev230101.app298726.FileDownloader.broadcast.PROGRESS: This action is sent upon reporting of download progress.
 *    - Extra com.mivorio.dev230101.app298726.extra.FROM_URI: URI of file being downloaded
 *    - Extra com.mivorio.dev230101.app298726.extra.PROGRESS_BYTES: Downloaded bytes so far
 *    - Extra com.mivorio.dev230101.app298726.extra.TOTAL_BYTES: Total size in bytes of file being downloaded
 *    - Extra ...: Extra values that were sent with the request will be posted back as is.
 *
 * Requests are processed serially.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION = "com.mivorio.dev230101.app298726.FileDownloader.action";
  private static final String ACTION_CANCEL = ACTION + ".CANCEL";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app298726.extra.FROM_URI";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app298726.extra.TIMESTAMP";
  private static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app298726.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app298726.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app298726.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app298726.extra.OVERWRITE";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app298726.extra.ERROR_MESSAGE";
  private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app298726.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app298726.extra.TOTAL_BYTES";

  // State.
  private volatile String sourceUri;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the IntentService worker thread.
   */
  private volatile long timestamp;
  /**
   * Once set, this stays true for the rest of the service's life.
   */
  private volatile boolean cancelled;
  /**
   * Set once onStartCommand has sent CANCELLED, so the worker does not send it again.
   */
  private volatile boolean cancelReported;

  LocalBroadcastManager broadcastManager;
  ProgressListener progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * With the 5% rule, files under 40 MB all get this 2 MB floor.
   */
  private static final int DEFAULT_MIN_CHUNK_SIZE = 2 * 1024 * 1024; // 2 MB.
  private static final double DEFAULT_CHUNK_PROPORTION = 0.05; // Chunk will be 5% of total size.
  /**
   * Per-download callback. A new one is created for each request and stored in progressListener so
   * that a cancel can set its stopped flag.
   */
  final class ProgressListener implements DownloadManager.DownloadCallback {
    private String fromUri;
    private Intent requestIntent; // Stored for sending arbitrary EXTRAs back to the client.
    boolean stopped;
    private long totalBytes;

    ProgressListener(String fromUri, Intent requestIntent) {
      this.fromUri = fromUri;
      this.requestIntent = requestIntent;
    }

    @Override
    public final int getChunkSize() {
      // Example: 100 MB total gives 5 MB chunks. 10 MB total gives 512 KB, so the 2 MB floor wins.
      // Before setTotalBytes runs, totalBytes is 0, so 2 MB is used. A double cast to int
      // saturates at Integer.MAX_VALUE rather than wrapping.
      return (Math.max((int)(this.totalBytes * DEFAULT_CHUNK_PROPORTION), DEFAULT_MIN_CHUNK_SIZE));
    }

    @Override
    public final void setTotalBytes(long total) {
      this.totalBytes = total;
    }

    /**
     * Handles callbacks issued by DownloadCallback.
     *
     * @param progressBytes Progress value (number of bytes downloaded).
     * @return Returns a boolean indicating whether downloading has stopped.
     */
    @Override
    public final boolean onProgress(long progressBytes) {
      // After a stop, no more PROGRESS broadcasts are sent. Returning true tells the downloader to
      // stop.
      if (!this.stopped) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (this.requestIntent != null)
          intent.putExtras(this.requestIntent.getExtras());
        // Put after copying the client's extras so these keys override any same-named client
        // values.
        intent.putExtra(EXTRA_FROM_URI, this.fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
        FileDownloader.this.broadcastManager.sendBroadcast(intent);
      }
      return this.stopped;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A null URI cancels whatever is current. An empty URI never matches. A matching URI
        // cancels unless both timestamps are nonzero and the cancel is older, e.g. current 1000,
        // cancel 999 is ignored, 1000 or later is accepted.
        if (fromUri == null
          || fromUri.length() > 0 && fromUri.equals(this.sourceUri) &&
              (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp)) {
          // The following should cause the downloading code in downloadFile() to stop in due time.
          this.cancelled = true;
          // Null until the first download has started.
          if (this.progressListener != null)
            this.progressListener.stopped = true;
          // Reports the current source URI, not the cancel's own, which may be null.
          sendCancelledBroadcast(this.sourceUri, intent);
          this.cancelReported = true;
          stopSelf();
        }
      }
    }
    // Every intent, including a cancel, is still handed to IntentService for queueing;
    // onHandleIntent skips a cancel.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Stops an in-flight download when the service is torn down.
    this.cancelled = true;
    if (this.progressListener != null)
      this.progressListener.stopped = true;
    super.onDestroy();
  }

  /**
   * Downloads the file described by the intent's extras and broadcasts the result.
   *
   * @param intent Parameters from the client
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was acted on in onStartCommand; it is no download request.
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;
    // Cache intentExtra values.
    this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    // 0 means no timestamp and disables the staleness check in onStartCommand.
    this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    // Both extras are required; without either, only an ERROR broadcast is sent.
    if (this.sourceUri != null && toPath != null) {
      File downloadedFile = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // Checked before the result, so a cancelled request reports CANCELLED even if a file came
      // back, unless onStartCommand has reported it already.
      if (this.cancelled) {
        if (!this.cancelReported)
          sendCancelledBroadcast(this.sourceUri, intent);
      } else if (downloadedFile != null) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
          downloaded.putExtras(intent.getExtras());
        // Put after the client's extras so the real URI and path override theirs.
        downloaded.putExtra(EXTRA_FROM_URI, this.sourceUri);
        downloaded.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
        this.broadcastManager.sendBroadcast(downloaded);
      }
    } else {
      sendErrorBroadcast(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  /**
   * Downloads the supplied URI to the supplied path.
   * If a file with the same name already exists, it is only replaced if the overwrite parameter is true.<br>
   * The extras of the original request are posted back with every broadcast sent by this method.
   *
   * A Wi-Fi lock is held while the file is downloaded.
   *
   * This method broadcasts an Intent with action = DOWNLOADING before it starts downloading
   * the file, and one with action = ERROR if the download fails.
   *
   * @param fromUri The HTTP URI
   * @param toPath The target path of the downloaded file. If it is a directory, the file name is guessed from the URI.
   * @param acceptHeader An optional Accept HTTP header to include in the request.
   * @param unacceptableMimeTypes An optional list of MIME types that are not acceptable to the client.
   * @param overwrite If a file with the target File's name already exists, whether to overwrite or not.
   * @param extraValues Values sent by the client in its original request. These are posted back as is to the client (for convenience).
   * @return The target File. Returns null if the download failed.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent extraValues) {
    File toFile = null;
    if (fromUri != null && toPath != null) {
      toFile = new File(toPath);
      // A directory target takes its file name from the URI.
      if (toFile.isDirectory()) {
        String fileName = URLUtil.guessFileName(fromUri, null, null);
        if (fileName == null)
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        toFile = new File(toFile, fileName);
      }
      // When the file exists and overwrite is false, nothing is downloaded and the existing file
      // is returned.
      if (overwrite || !toFile.exists()) {
        // Keep Wi-Fi awake during the download.
        final WifiManager.WifiLock wifiLock = ((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          if (wifiLock != null) {
            // Not reference counted, so the single release in finally frees it however often it
            // was acquired.
            wifiLock.setReferenceCounted(false);
            try {
              // On an UnsupportedOperationException the download still proceeds, just without the
              // lock.
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              e.printStackTrace();
            }
          }

          // Download file.
          Intent downloading = new Intent();
          downloading.setAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.DOWNLOADING");
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          if (extraValues != null)
            downloading.putExtras(extraValues.getExtras());
          downloading.putExtra(EXTRA_FROM_URI, fromUri);
          downloading.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
          // DOWNLOADING goes out before the download starts, with the resolved absolute target
          // path.
          this.broadcastManager.sendBroadcast(downloading);
          // Stored in the field before enqueue so a cancel arriving during the download can stop
          // it.
          this.progressListener = new ProgressListener(fromUri, new Intent(extraValues));
          DownloadManager.enqueue(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
        } catch(final IOException e) {
          e.printStackTrace();
          sendErrorBroadcast(fromUri, e.getMessage(), extraValues);
          // Null tells onHandleIntent the download failed, so no DOWNLOADED broadcast follows.
          toFile = null;
        } finally {
          // isHeld guards the case where acquire failed. The release runs on success and on
          // failure.
          if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        }
      }
    }
    return (toFile);
  }

  private void sendCancelledBroadcast(final String fromUri, Intent extraValues) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (extraValues != null)
      intent.putExtras(extraValues);
    // fromUri can be null when a cancel arrives before any request has been handled.
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(final String fromUri, final String errorMessage, Intent extraValues) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev230101.app298726.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (extraValues != null)
      intent.putExtras(extraValues);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    this.broadcastManager.sendBroadcast(intent);
  }
}
