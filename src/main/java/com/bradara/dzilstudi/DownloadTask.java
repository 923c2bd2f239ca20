package com.bradara.dzilstudi;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs a {@link ShareVerseDownloader} off the main thread and reports to its listener on it: a
 * failure first as a message, then, either way, the downloader with what it got.
 */
final class DownloadTask extends AsyncTask<ShareVerseDownloader, Void, ShareVerseDownloader> {
    /** Item count of a message that tells why the download failed. */
    static final int FAILED = -1;
    /** Item count of a message that tells that the server holds no text for the track. */
    static final int NOT_FOUND = -3;

    interface Listener {
        void onDownloaded(ShareVerseDownloader shareVerseDownloader);

        void onMessage(String result, int itemCount);
    }

    private final Listener listener;
    private String message;
    private int itemCount;

    DownloadTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Blocks on the worker thread. Only the first downloader is used; it is returned whether or
     * not the download threw.
     */
    @Override
    protected ShareVerseDownloader doInBackground(ShareVerseDownloader... downloaders) {
        try {
            downloaders[0].download();
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException for a missing resource, so this is
            // told apart from other failures.
            message = "Not found: " + downloaders[0].url;
            itemCount = NOT_FOUND;
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so a failure still leaves message
            // non-null and is reported.
            message = String.valueOf(e.getMessage());
            itemCount = FAILED;
        }
        return downloaders[0];
    }

    /**
     * Runs on the main thread: onMessage first, and only after a failure; then onDownloaded in
     * every case.
     */
    @Override
    protected void onPostExecute(ShareVerseDownloader downloader) {
        if (message != null) {
            listener.onMessage(message, itemCount);
        }
        listener.onDownloaded(downloader);
    }
}
