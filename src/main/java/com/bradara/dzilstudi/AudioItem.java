package com.bradara.dzilstudi;

/** One track of a playlist; its URL is the playlist's pathPrefix + fileDirectory + fileName. */
public class AudioItem {
    /**
     * Joined to the playlist's pathPrefix and fileDirectory, it gives the URL that keys the track
     * in the audio cache.
     */
    public final String fileName;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
