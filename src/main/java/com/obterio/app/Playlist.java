/*
 * Loader and Expander extend Playlist, so they fill the inherited fields directly, and the Loader
 * constructor or build() then copies those fields into a plain Playlist. copy shares the Track
 * objects rather than duplicating them. Each helper keeps a volatile state that another thread can
 * set to CANCELLED, and their loops check it between tracks. Only a run that was not cancelled
 * ends COMPLETE.
 */
package com.obterio.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. The manager reads and writes it with a Loader, as a file in the app's
 * files folder that keeps the time it was saved, and builds one from resources with an Expander.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String trackTypes;
    public String flags;
    public String extra;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(Loader loader, Context context) {
        // Copies the loader's fields and appends its tracks; the Track objects stay shared with
        // the loader.
        copy(loader);
    }

    void copy(Playlist playlist) {
        id = playlist.id;
        name = playlist.name;
        description = playlist.description;
        trackTypes = playlist.trackTypes;
        flags = playlist.flags;
        extra = playlist.extra;
        // Tracks are appended, not replaced: copying a two-track playlist into one that already
        // holds one track gives three.
        tracks.addAll(playlist.tracks);
    }

    /**
     * Reads a playlist file into itself, or writes the playlist it was made from. Setting state to
     * CANCELLED stops a load between tracks.
     */
    public static class Loader extends Playlist {
        public enum State { ACTIVE, SUSPENDED, CANCELLED, COMPLETE }

        /**
         * volatile, so a CANCELLED set from another thread is seen by the running load loop.
         */
        public volatile State state = State.ACTIVE;
        /** When the file was saved, in wall clock milliseconds. */
        public long timestamp;

        public Loader() {
        }

        /**
         * Lets an existing playlist be written with save.
         */
        public Loader(Playlist playlist) {
            copy(playlist);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent. */
        public void load(Context context, String filename) throws IOException {
            try {
                // A missing file throws FileNotFoundException, which passes through unwrapped;
                // only JSON errors are wrapped below.
                JSONObject json = AudioCacheMap.readJson(context.getFileStreamPath(filename));
                // timestamp and tracks are required, so a file without them fails with an
                // IOException; the other fields fall back to null.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                name = json.optString("name", null);
                description = json.optString("description", null);
                trackTypes = json.optString("trackTypes", null);
                flags = json.optString("flags", null);
                // save's put with a null value leaves the key out, so these fallbacks bring such
                // fields back as null.
                extra = json.optString("extra", null);
                JSONArray array = json.getJSONArray("tracks");
                // A cancel stops the loop between tracks and keeps the tracks read so far; a
                // second load on the same Loader adds to the tracks it already holds.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Track track = new Track();
                    track.file = object.optString("file", null);
                    track.title = object.optString("title", null);
                    track.description = object.optString("description", null);
                    track.trackType = object.optString("trackType", null);
                    tracks.add(track);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A JSON error throws before this line, so a failed load leaves state unchanged.
            if (!isCancelled()) state = State.COMPLETE;
        }

        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // The timestamp is taken just before writing, so it is set to now even when the
                // write then fails.
                timestamp = System.currentTimeMillis();
                AudioCacheMap.writeJson(context.getFileStreamPath(filename), new JSONObject()
                        .put("timestamp", timestamp).put("id", id).put("name", name).put("description", description)
                        .put("trackTypes", trackTypes).put("flags", flags).put("extra", extra).put("tracks", array));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only after a successful write, and it sets COMPLETE even if the state was
            // CANCELLED.
            state = State.COMPLETE;
        }
    }

    /**
     * Builds a playlist of one track per entry of four arrays: files, titles, descriptions and
     * track types.
     */
    public static class Expander extends Playlist {
        public enum State { ACTIVE, SUSPENDED, CANCELLED, COMPLETE }

        /**
         * volatile, so cancel() from another thread stops expand between tracks.
         */
        public volatile State state = State.ACTIVE;

        public Expander(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files fixes the track count; shorter arrays pad with "": with 3 files and 2 titles,
            // the third title is "", and extra titles are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = (i < titles.length) ? titles[i] : "";
                track.description = (i < descriptions.length) ? descriptions[i] : "";
                track.trackType = (i < trackTypes.length) ? trackTypes[i] : "";
                tracks.add(track);
            }
            // Returns itself, so a call can go straight on to build().
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.copy(this);
            // A cancelled expander still returns the tracks gathered so far, but its state stays
            // CANCELLED.
            if (!isCancelled()) state = State.COMPLETE;
            return playlist;
        }
    }
}
