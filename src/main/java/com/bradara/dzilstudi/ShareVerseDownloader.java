package com.bradara.dzilstudi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Downloads the text shared with a track, kept on the content server beside the track. */
final class ShareVerseDownloader {
    final String url;
    /**
     * Stays "" until a download succeeds, so a failed download still hands an empty text to the
     * listener.
     */
    String text = "";

    ShareVerseDownloader(String url) {
        this.url = url;
    }

    /** Blocks; a missing text throws FileNotFoundException. */
    void download() throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws FileNotFoundException when the server has no such file;
        // DownloadTask relies on this.
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded once after all reads, so a UTF-8 character split across two reads stays
            // whole.
            text = out.toString(StandardCharsets.UTF_8.name()).trim();
        } finally {
            // Runs on failure too.
            connection.disconnect();
        }
    }
}
