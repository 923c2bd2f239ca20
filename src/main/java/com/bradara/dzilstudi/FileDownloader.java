/*
 * Downloads URLs to files from a queue of intents handled one at a time on the service's worker
 * thread, while cancels are recorded on the main thread as soon as they arrive. A cancel stores a
 * time for its URI in cancelTimes, and isCancelled compares that time with each request's own
 * timestamp before, during and after the copy. Bytes go from the HTTP connection into a ".part"
 * file, which is renamed onto the target only once complete. Every outcome is sent through
 * broadcast(), which copies the request's extras into the event.
 */
package com.bradara.dzilstudi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI on a worker thread, one request after another, into a partial file next to
 * TO_PATH and then moves it to TO_PATH. Each step is broadcast locally with the request's extras:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE).
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.bradara.dzilstudi.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.bradara.dzilstudi.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.bradara.dzilstudi.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bradara.dzilstudi.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.bradara.dzilstudi.extra.TIMESTAMP";
    /**
     * Least gap between two PROGRESS broadcasts of one download; chunks read in between are
     * counted but not reported. Because the last progress time starts at 0, the first chunk always
     * reports.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The time of the latest cancel of each URI; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the queued requests
     * and the running download of its URI at once instead of waiting behind them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The map is concurrent because this main-thread write can happen while the worker
            // thread reads it. A cancel without EXTRA_TIMESTAMP counts from now, so it cancels
            // every request of that URI stamped up to this moment.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without EXTRA_TIMESTAMP reads as 0, so any recorded cancel of its URI cancels
        // it. Example: a request stamped 1000 and a cancel at 1500 give 1000 <= 1500, so it is
        // cancelled; a request stamped 2000 after that cancel goes ahead.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    private void broadcast(String what, Intent request, Intent extras) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + what);
        // A receiver's filter has to list every category of the intent it matches, so listeners
        // must include CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FROM_URI and TO_PATH among them, ride along so listeners can tell
        // which download an event is for; extras added next can override them.
        broadcastIntent.putExtras(request);
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", request,
                new Intent().putExtra("com.bradara.dzilstudi.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        final File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing target counts as done without any network traffic unless OVERWRITE is true.
        if (toFile.exists() && !intent.getBooleanExtra("com.bradara.dzilstudi.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        // Writing to a sibling ".part" file keeps a half-written download from being taken for a
        // finished one at TO_PATH.
        final File tempFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra("com.bradara.dzilstudi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status ends the request with an error such as "HTTP 404 Not Found",
            // before the temporary file is created.
            if (code >= 400) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Drops parameters: "text/html; charset=utf-8" becomes "text/html". A missing content
            // type becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.bradara.dzilstudi.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                broadcastError(intent, "Unacceptable content type: " + type);
                return;
            }
            // Can be -1 when the server sends no length; it is broadcast as given.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each chunk, so a cancel stops the copy within one
                // more 8192-byte read.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast("PROGRESS", intent, new Intent()
                                .putExtra("com.bradara.dzilstudi.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.bradara.dzilstudi.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Reached only after both streams are closed, so the rename moves a fully flushed
            // file.
            if (isCancelled(intent)) {
                tempFile.delete();
                broadcast("CANCELLED", intent, null);
            } else if (tempFile.renameTo(toFile)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                broadcastError(intent, "Unable to move " + tempFile + " to " + toFile);
            }
        } catch (IOException e) {
            // An I/O error mid-copy removes the partial file; the message is the exception's
            // toString(), which includes its class name.
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for an HTTP error or a rejected
                // content type.
                connection.disconnect();
            }
        }
    }
}
