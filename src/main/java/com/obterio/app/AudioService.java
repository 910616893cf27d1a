package com.obterio.app;

/**
 * Stand-in for the app's audio player service, which is not among these files: it only takes the
 * playlist manager's two calls and does nothing with them.
 */
public class AudioService {
    /**
     * Runs on the manager's worker thread, even for a load later reported cancelled.
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
