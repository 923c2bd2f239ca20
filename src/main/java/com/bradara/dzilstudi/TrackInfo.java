package com.bradara.dzilstudi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a cached track that a share shows; a missing tag reads as empty. */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    /**
     * Private: instances come only from read(), while the retriever still holds the file.
     */
    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag; this makes it "".
        return value != null ? value : "";
    }

    /** Reads the tags of the audio file at path; slow, so called off the main thread. */
    static TrackInfo read(String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(retriever);
        } finally {
            // Released on failure too; the constructor has already copied the tags.
            retriever.release();
        }
    }
}
