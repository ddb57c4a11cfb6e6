package com.mivevio.thebestmaherzainoffline;

/**
 * The audio side's record of the playlist it is to play. The playlist manager tells it of a
 * loaded playlist and of a playlist that an expansion replaced.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) {
            playlist = null;
        }
    }
}
