package com.bradara.dzilstudi;

/** Receives a track's info on the main thread. */
interface TrackInfoListener {
    /**
     * The info's missing tags are empty strings, never null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
