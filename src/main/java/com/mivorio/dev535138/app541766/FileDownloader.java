/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the source URI, target path, Accept header, rejected MIME
 * types and overwrite flag from the request and calls downloadFile. downloadFile holds a Wi-Fi
 * lock, opens the connection through HttpDownloader and streams to disk with a ProgressListener
 * that sends PROGRESS broadcasts. Cancel requests arrive through onStartCommand on the main thread
 * and set the volatile fields that the worker reads. The send methods copy the request's extras
 * into their broadcasts so receivers can match replies to requests.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every send method uses it, so no broadcast can be sent before onCreate has
     * run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker for the current request and read by onStartCommand on the main thread
     * to decide whether a cancel targets it, hence volatile.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Replaced for each download in downloadFile; the cancel paths set its own flag so the
     * transfer sees cancellation through onProgress.
     */
    ProgressListener progressListener;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so an in-flight transfer learns of the
        // shutdown at its next progress callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and carry no download work.
        if ("com.mivorio.dev535138.app541766.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in fields rather than locals so a concurrent cancel request can be compared against
        // the running download.
        downloadUri = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev535138.app541766.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev535138.app541766.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true; with false an existing target file is returned without any network
        // request and reported as downloaded.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev535138.app541766.extra.OVERWRITE", true);

        if (downloadUri != null && toPath != null) {
            final File result = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result because a transfer stopped by cancellation can still
            // return the target file. A null result means downloadFile already sent an ERROR
            // broadcast, so nothing more is sent.
            if (cancelled)
                sendCancelled(downloadUri, intent);
            else if (result != null)
                sendDownloaded(downloadUri, result.getAbsolutePath(), intent);
        } else {
            sendError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev535138.app541766.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev535138.app541766.extra.TIMESTAMP", 0);
                // A cancel is ignored only when both timestamps are non-zero and the cancel is
                // older; for example, a current timestamp of 2000 and a cancel of 1500 give false,
                // while a cancel of 0 always matches.
                final boolean tsMatches = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);
                // A null URI cancels whatever is running, an empty URI cancels nothing, and any
                // other URI must equal the current download's.
                if (uri == null || (uri.length() > 0 && uri.equals(downloadUri) && tsMatches)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still handed to the superclass and queued; onHandleIntent returns
        // early for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(
            String downloadUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent requestIntent) {
        File result = null;
        if (downloadUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target the file name is guessed from the URL alone; this exception
            // is thrown outside the try, so no ERROR broadcast is sent for it.
            if (toFile.isDirectory()) {
                String guessedName = URLUtil.guessFileName(downloadUri, null, null);
                if (guessedName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, guessedName);
            }
            if (!overwrite && toFile.exists())
                return toFile;

            final WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Appmaker-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block undoes the
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged and the download goes on without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    String normalizedPath = toFile.getAbsolutePath();
                    sendDownloading(downloadUri, normalizedPath, requestIntent);
                    // A copy of the request is given so progress broadcasts carry the request's
                    // extras.
                    progressListener = new ProgressListener(downloadUri, new Intent(requestIntent));
                    if (downloadUri == null)
                        throw new IllegalArgumentException("spec cannot be null");
                    // Passes the Accept header, no third value and the two numeric limits 30000
                    // and 60000 to HttpDownloader.
                    HttpURLConnection connection = HttpDownloader.openConnection(
                            downloadUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // The content type is checked before any bytes are written; the rejection
                        // is a FileNotFoundException so the catch below turns it into an ERROR
                        // broadcast.
                        if (unacceptableMimeTypes != null
                                && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                            throw new FileNotFoundException("Unacceptable content-type.");
                        HttpDownloader.download(connection, toFile, progressListener);
                    }
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // result stays null here, which tells onHandleIntent not to send a DOWNLOADED
                    // broadcast.
                    sendError(downloadUri, e.getMessage(), requestIntent);
                }
            } finally {
                // Releases only when held, since the acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return result;
    }

    /**
     * Request extras are copied first, so the URI and resolved absolute path put afterwards
     * replace any request values under the same keys.
     */
    private void sendDownloading(String uri, String normalizedPath, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.TO_PATH", normalizedPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloaded(String uri, String normalizedPath, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.TO_PATH", normalizedPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String uri, String errorMessage, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", uri);
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries no target path, unlike the downloading and downloaded broadcasts.
     */
    private void sendCancelled(String uri, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callback that HttpDownloader drives during the transfer; its own cancelled flag, not the
     * service's, is what the transfer sees.
     */
    private final class ProgressListener implements HttpDownloader.DownloadCallback {
        private String url;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress broadcasts stop once cancelled, and the flag is returned to HttpDownloader
            // on every call.
            if (!cancelled) {
                FileDownloader.this.sendProgress(url, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total with a floor of 2 MiB: a total of 104,857,600 bytes gives 5,242,880,
            // while 10 MiB gives 524,288 and so 2,097,152; before setTotalSize the total is 0 and
            // the floor applies.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalSize(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes stays 0 in this broadcast if HttpDownloader never called setTotalSize.
     */
    private void sendProgress(String url, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev535138.app541766.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.FROM_URI", url);
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.mivorio.dev535138.app541766.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
