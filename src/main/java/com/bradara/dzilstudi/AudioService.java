package com.bradara.dzilstudi;

/**
 * Keeps the playlist in play, as the playlist managers report it. Its id names the player's audio
 * cache file.
 */
public class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen on others; null until one is loaded.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Given the expanded playlist: it keeps the source's id, so the cache file stays the same. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
