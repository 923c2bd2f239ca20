/*
 * Holds a playlist's descriptive fields and its tracks, with two helpers that do the slow work on
 * a worker thread. PlaylistFile writes a Playlist as one JSON object to a private app file and
 * reads it back into a new Playlist; PlaylistExpander fills a new Playlist's tracks from parallel
 * arrays and copies its own fields into it on build(). Both publish progress through the shared
 * State enum in a volatile field and poll a volatile cancel flag set from the main thread,
 * checking it only between tracks.
 */
package com.bradara.dzilstudi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist and its tracks. title and name are one value, the one given to the constructor. */
public class Playlist {
    public final String id;
    public final String title;
    public final String name;
    /**
     * Left null by the constructor; filled in by PlaylistFile.load or PlaylistExpander.build.
     */
    public String description, author, category, imageName;
    public String pathPrefix, fileDirectory, playlistDirectory, mediaFileSetDirectory;
    /**
     * The reference is final but the list is not: loads and expanders append to it in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.name = title;
    }

    /** Where a PlaylistFile or a PlaylistExpander is; set on the worker thread, read from any. */
    private enum State {QUEUED, LOADING, SAVING, EXPANDING, DONE, FAILED, CANCELLED}

    /**
     * Saves a playlist to the app's files as one JSON object, with the time of saving, and reads
     * it back.
     */
    public static class PlaylistFile {
        public enum Cancellation {NONE, REQUESTED}

        /** Set from the main thread; honoured between tracks while reading. */
        public volatile Cancellation cancellation = Cancellation.NONE;
        /** When the file was saved, in System.currentTimeMillis() time. */
        public long timestamp;
        private volatile State state = State.QUEUED;
        /**
         * The playlist to save when given to the constructor; load replaces it only after every
         * track has been read. With the no-argument constructor it stays null until a load
         * completes.
         */
        private Playlist playlist;

        public PlaylistFile() {}

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist given to the constructor, so it needs that one; MODE_PRIVATE
         * replaces any earlier file of the same name.
         */
        public void save(Context context, String name) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // Set before the JSON is built, so it keeps the new time even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // With org.json, putting a null value leaves the key out, so null fields are
                    // simply absent and load's optString(..., null) brings them back as null.
                    tracks.put(new JSONObject().put("fileName", track.fileName).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("imageName", playlist.imageName).put("pathPrefix", playlist.pathPrefix)
                        .put("fileDirectory", playlist.fileDirectory)
                        .put("playlistDirectory", playlist.playlistDirectory)
                        .put("mediaFileSetDirectory", playlist.mediaFileSetDirectory).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.DONE;
            } catch (IOException | JSONException e) {
                // A JSONException is wrapped in an IOException, so callers handle one exception
                // type; state becomes FAILED either way.
                throw failed(e);
            }
        }

        /**
         * Reads the named file and its playlist, which createPlaylist() then gives; a missing file
         * throws FileNotFoundException, a bad one IOException.
         */
        public void load(Context context, String name) throws IOException {
            state = State.LOADING;
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                // readLine drops line breaks, which does no harm here because save writes the
                // whole object on one line and JSON escapes newlines inside strings.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    text.append(line);
                }
                JSONObject json = new JSONObject(text.toString());
                // Only timestamp and tracks are required; a file lacking either fails as an
                // IOException, while a missing other field reads as null.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.imageName = json.optString("imageName", null);
                p.pathPrefix = json.optString("pathPrefix", null);
                p.fileDirectory = json.optString("fileDirectory", null);
                p.playlistDirectory = json.optString("playlistDirectory", null);
                p.mediaFileSetDirectory = json.optString("mediaFileSetDirectory", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a request takes effect at the next one; with
                    // an empty track list it is never checked and the load completes. On cancel
                    // nothing is thrown and the previously held playlist is kept.
                    if (cancellation == Cancellation.REQUESTED) {
                        state = State.CANCELLED;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(track.optString("fileName", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Assigned only here, so a cancelled or failed load never exposes a half-filled
                // playlist.
                playlist = p;
                state = State.DONE;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /**
         * Does a full load: besides the timestamp it replaces the held playlist and can be
         * cancelled the same way.
         */
        public void readTimestamp(Context context, String name) throws IOException {load(context, name);}

        /** The playlist that load() read (or the one given to the constructor); else null. */
        public Playlist createPlaylist(Context context) {return playlist;}

        public Playlist load(Context context) {return createPlaylist(context);}

        /**
         * Returns rather than throws, so callers write throw failed(e) and the compiler sees that
         * branch end.
         */
        private IOException failed(Exception e) {
            state = State.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public boolean isQueued() {return state == State.QUEUED;}
        public boolean isLoading() {return state == State.LOADING;}
        public boolean isSaving() {return state == State.SAVING;}
        public boolean isRunning() {return isLoading() || isSaving();}
        public boolean hasFailed() {return state == State.FAILED;}
        public boolean isCancelled() {return state == State.CANCELLED;}
        /** Cancellation is requested and not honoured (yet). */
        public boolean isCancelling() {return cancellation == Cancellation.REQUESTED && !isCancelled();}
    }

    /**
     * Makes a new playlist with the source's id and title, the fields copied into it, and a track
     * for each file of four parallel arrays.
     */
    public static class PlaylistExpander {
        /**
         * Copied into the playlist by build(), so they can be set before or after tracks are
         * added.
         */
        public String description, author, category, imageName;
        public String pathPrefix, fileDirectory, playlistDirectory, mediaFileSetDirectory;
        private final Playlist playlist;
        private volatile boolean cancelRequested;
        private volatile State state = State.QUEUED;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /** Honours cancel() between tracks. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Iterates by files.length, so the other three arrays must be at least as long.
            // Example: three files with cancel() called while the second is added leave two tracks
            // and state CANCELLED. Tracks append, so a second call adds to the first call's;
            // returning this lets calls chain into build().
            state = State.EXPANDING;
            for (int i = 0; i < files.length; i++) {
                if (cancelRequested) {
                    state = State.CANCELLED;
                    return this;
                }
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.DONE;
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Returns the same Playlist every time; each call overwrites its fields with the
         * expander's current values, also on a Playlist returned earlier.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageName = imageName;
            playlist.pathPrefix = pathPrefix;
            playlist.fileDirectory = fileDirectory;
            playlist.playlistDirectory = playlistDirectory;
            playlist.mediaFileSetDirectory = mediaFileSetDirectory;
            return playlist;
        }

        /** Called from the main thread. */
        public void cancel() {cancelRequested = true;}

        public boolean isCancelled() {return state == State.CANCELLED;}
        /**
         * True until addTracks or expand first runs; isQueued gives the same answer.
         */
        public boolean isPending() {return state == State.QUEUED;}
        public boolean isQueued() {return isPending();}
        public boolean isExpanding() {return state == State.EXPANDING;}
        public boolean isRunning() {return isExpanding();}
    }
}
