/*
 * Runs PlaylistManager under Robolectric through started intents and its static accessors. It
 * checks save and load round trips, the failure statuses the manager broadcasts, expansion of a
 * playlist from resource arrays, cancellation, and the status it stores in shared preferences. The
 * current playlist is static state, so setUp clears it before each test. Each request is followed
 * by settling the host before its broadcasts are read.
 */
package com.obterio.app;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys sent to and read back from the manager, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.obterio.app.PlaylistManager.extra.";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private Intent manager(String action) {
        // The action is the manager's prefix, then action., then the command, sent as an explicit
        // intent to the manager.
        return new Intent(PlaylistManager.getPrefix() + "action." + action, null,
                host.app, PlaylistManager.class);
    }

    private String lastStatus(String broadcast) {
        // Returns the STATUS extra of the latest broadcast under that name, so a test that causes
        // several failures checks only the newest one.
        return host.received(broadcast).get(host.received(broadcast).size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        // Fills every playlist field and adds one track, so a round trip can show that each of
        // them survived.
        Playlist playlist = new Playlist();
        playlist.id = "morning";
        playlist.name = "Morning";
        playlist.description = "Quiet tracks";
        playlist.trackTypes = "music";
        playlist.flags = "shuffle";
        playlist.extra = "x";
        Playlist.Track track = new Playlist.Track();
        track.file = "one.mp3";
        track.title = "One";
        playlist.tracks.add(track);
        return playlist;
    }

    private void save(String filename) {
        // The playlist is set first, because a save with no playlist ends in ERROR_SAVING.
        PlaylistManager.setPlaylist(playlist());
        host.start(manager("SAVE").putExtra(EXTRA + "FILENAME", filename));
        host.settle();
    }

    @Test
    public void savedPlaylistLoadsBack() {
        save("saved.playlist");
        assertEquals("saved.playlist", host.received("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // After a save, the stored status is SAVED; after the load below, it becomes FRESH.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(host.app));

        PlaylistManager.setPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "saved.playlist"));
        host.settle();
        assertEquals("morning", host.received("PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getPlaylist();
        assertEquals("Morning", loaded.name);
        assertEquals("shuffle", loaded.flags);
        assertEquals("One", loaded.tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadAndSaveReportWhyNothingWasDone() throws Exception {
        save("old.playlist");
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE given next, so the load
        // is refused as STALE.
        Thread.sleep(20);
        host.start(manager("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        host.settle();
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        host.start(manager("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
        host.settle();
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported as ERROR_LOADING on the error broadcast. A missing file is
        // instead reported as NOT_FOUND on PLAYLIST_NOT_LOADED.
        host.start(manager("LOAD").putExtra(EXTRA + "FILENAME", ""));
        host.settle();
        assertEquals("ERROR_LOADING", lastStatus("PlaylistManager.broadcast.ERROR"));

        PlaylistManager.setPlaylist(null);
        host.start(manager("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
        host.settle();
        assertEquals("ERROR_SAVING", lastStatus("PlaylistManager.broadcast.ERROR"));
        // None of these failed requests may broadcast PLAYLIST_LOADED.
        assertTrue(host.received("PLAYLIST_LOADED").isEmpty());
    }

    @Test
    public void expandingBuildsOneTrackPerEntryAndSaves() {
        PlaylistManager.setPlaylist(playlist());
        // Platform string arrays are passed as the resource ids for files, titles, descriptions
        // and track types. The files array is read here to predict the result.
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        host.start(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.playlist"));
        host.settle();
        assertEquals("morning", host.received("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.playlist", host.received("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = PlaylistManager.getPlaylist();
        // One track is built for each entry of the files array, in order. The playlist-level
        // fields set before the expansion are kept.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals("Quiet tracks", expanded.description);
        assertEquals("music", expanded.trackTypes);
        assertEquals("shuffle", expanded.flags);
        assertEquals("x", expanded.extra);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        save("cancel.playlist");
        // A single CANCEL is sent before the load, yet both the load and the later expand report
        // being cancelled, and the playlist saved earlier stays in place.
        host.start(manager("CANCEL"));
        host.start(PlaylistManager.createLoadIntent(host.app, "cancel.playlist"));
        host.settle();
        assertEquals("CANCELLED_LOADING", lastStatus("PlaylistManager.broadcast.ERROR"));
        host.start(manager("EXPAND"));
        host.settle();
        List<Intent> errors = host.received("PlaylistManager.broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(host.received("PLAYLIST_LOADED").isEmpty());
        assertNotNull(PlaylistManager.getPlaylist());
    }

    @Test
    public void statusIsReadFromWhatTheManagerStored() {
        save("status.playlist");
        // After a finished save, the manager is neither busy nor loading.
        assertFalse(PlaylistManager.isBusy(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));
        // Writing EXPANDING straight into the manager's preferences under STATUS shows that the
        // status checks read this stored value. It also shows that expanding counts as both
        // loading and busy.
        host.app.getSharedPreferences("com.obterio.app.Audioplayer_1606962208_3fba8e0b6e.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isBusy(host.app));
    }
}
