/*
 * Tests the playlist manager service. Each job is started from one of its static create*Intent
 * factories through ServiceHost, and the test checks three things: the broadcast the job ends
 * with, the static current playlist, and the status kept in shared preferences. The current
 * playlist is static, so setUp clears it before each test. send notes the broadcast count before
 * starting the intent and waits for the expected action only from there, so each request is
 * matched to its own result. The manager's broadcasts carry extras under their own prefix, not
 * ServiceHost's.
 */
package com.mivevio.thebestmaherzainoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.";
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost();
        // The current playlist is static and outlives each test.
        Audio350080_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlist(String id, String title) {
        // The four arrays are parallel: index i of each forms track i, so track 1 reads b.mp3, B,
        // second, audio.
        return new Playlist.PlaylistExpander(id, title)
                .addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"first", "second"},
                        new String[]{"audio", "audio"})
                .build();
    }

    /**
     * Starts the manager with the intent and returns the broadcast it ends with.
     */
    private Intent send(Intent intent, String action) {
        int before = host.broadcasts.size();
        host.start(intent);
        // A missing broadcast fails the test after 10 s, rather than returning null.
        assertTrue(host.run(() -> host.since(before, action) != null, 10000));
        return host.since(before, action);
    }

    private String status(Intent broadcast) {
        // Reads the STATUS extra that the manager's failure broadcasts carry as a string.
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() {
        Audio350080_PlaylistManager.setCurrentPlaylist(playlist("p1", "Morning"));
        // The saved status is read from shared preferences once the SAVED broadcast has arrived.
        send(Audio350080_PlaylistManager.createSaveIntent(host.app, "list.bin"), Audio350080_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals(PlaylistManagerStatus.SAVED, Audio350080_PlaylistManager.readStatus(host.app));
        // Clearing the playlist means only the load below can bring it back.
        Audio350080_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = send(Audio350080_PlaylistManager.createLoadIntent(host.app, "list.bin"),
                Audio350080_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio350080_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", current.title);
        assertEquals(2, current.tracks.size());
        Playlist.Track track = current.tracks.get(1);
        assertEquals("b.mp3|B|second|audio", track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        // A successful load leaves the stored status as FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, Audio350080_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
        String notLoaded = Audio350080_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
        // A file that does not exist is reported as NOT_FOUND.
        assertEquals("NOT_FOUND", status(send(Audio350080_PlaylistManager.createLoadIntent(host.app, "none.bin"), notLoaded)));

        Audio350080_PlaylistManager.setCurrentPlaylist(playlist("p1", "Morning"));
        send(Audio350080_PlaylistManager.createSaveIntent(host.app, "old.bin"), Audio350080_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // The 20 ms sleep makes the file older than the limit of 10 given to the load intent
        // below, so the load reports STALE.
        Thread.sleep(20);
        assertEquals("STALE", status(send(Audio350080_PlaylistManager.createLoadIntent(host.app, "old.bin", 10), notLoaded)));

        try (FileOutputStream out = host.app.openFileOutput("broken.bin", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Three arbitrary bytes cannot be read as a playlist, so the load reports ERROR_LOADING on
        // the not-loaded broadcast.
        assertEquals("ERROR_LOADING", status(send(Audio350080_PlaylistManager.createLoadIntent(host.app, "broken.bin"), notLoaded)));

        // An empty file name gives the same ERROR_LOADING status, but on the general error
        // broadcast instead.
        assertEquals("ERROR_LOADING", status(send(Audio350080_PlaylistManager.createLoadIntent(host.app, ""),
                Audio350080_PlaylistManager.BROADCAST_ERROR)));
        // None of the failed loads replaced the playlist set earlier.
        assertEquals("p1", Audio350080_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAddsTheResourceTracksAndSaves() {
        Playlist original = playlist("p2", "Evening");
        Audio350080_PlaylistManager.setCurrentPlaylist(original);
        int before = host.broadcasts.size();
        // With saving requested and a file name given, the expand job saves afterwards, so the
        // test waits for SAVED. The EXPANDED broadcast must already be among those recorded since
        // before.
        Intent expanded = send(Audio350080_PlaylistManager.createExpandIntent(host.app, R.array.sample_track_files,
                R.array.sample_track_titles, R.array.sample_track_descriptions, R.array.sample_track_types, true, "expanded.bin"),
                Audio350080_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals("expanded.bin", expanded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p2", host.since(before, Audio350080_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio350080_PlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.sample_track_titles);
        // After the expand, the track count equals the number of resource titles, and each track
        // takes its file and title from the same index; the id and title of the playlist are kept.
        assertEquals(titles.length, current.tracks.size());
        assertEquals(titles[2], current.tracks.get(2).title);
        assertEquals(host.app.getResources().getStringArray(R.array.sample_track_files)[0], current.tracks.get(0).file);
        assertEquals("Evening", current.title);
        assertTrue(host.app.getFileStreamPath("expanded.bin").exists());
    }

    @Test
    public void expandAndSaveWithoutPlaylistReportErrors() {
        String error = Audio350080_PlaylistManager.BROADCAST_ERROR;
        // setUp left no current playlist, so the save fails with ERROR_SAVING and writes no file.
        assertEquals("ERROR_SAVING", status(send(Audio350080_PlaylistManager.createSaveIntent(host.app, "list.bin"), error)));
        // An expand with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(send(Audio350080_PlaylistManager.createExpandIntent(host.app,
                R.array.sample_track_files, R.array.sample_track_titles, R.array.sample_track_descriptions,
                R.array.sample_track_types, false, null), error)));
        assertFalse(host.app.getFileStreamPath("list.bin").exists());
    }

    @Test
    public void cancelStopsTheFollowingLoadAndExpand() {
        Audio350080_PlaylistManager.setCurrentPlaylist(playlist("p3", "Night"));
        send(Audio350080_PlaylistManager.createSaveIntent(host.app, "list.bin"), Audio350080_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Audio350080_PlaylistManager.setCurrentPlaylist(null);
        // The cancel is sent without waiting for any broadcast; the load that follows is the job
        // that reports it.
        host.start(Audio350080_PlaylistManager.createCancelIntent(host.app));
        String error = Audio350080_PlaylistManager.BROADCAST_ERROR;
        assertEquals("CANCELLED_LOADING", status(send(Audio350080_PlaylistManager.createLoadIntent(host.app, "list.bin"), error)));
        // The cancelled load left the current playlist unset.
        assertNull(Audio350080_PlaylistManager.getCurrentPlaylist());

        Audio350080_PlaylistManager.setCurrentPlaylist(playlist("p3", "Night"));
        // The cancel still applies to the expand that follows, which reports CANCELLED_EXPANDING
        // and stores that status in preferences.
        assertEquals("CANCELLED_EXPANDING", status(send(Audio350080_PlaylistManager.createExpandIntent(host.app,
                R.array.sample_track_files, R.array.sample_track_titles, R.array.sample_track_descriptions,
                R.array.sample_track_types, false, null), error)));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio350080_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistManagerStatus.UNKNOWN, Audio350080_PlaylistManager.readStatus(host.app));
        // commit writes synchronously, so the helpers below read the new value.
        host.app.getSharedPreferences(Audio350080_PlaylistManager.PLAYLIST_PREFS, 0).edit()
                .putString(Audio350080_PlaylistManager.PLAYLIST_STATUS, "EXPANDING").commit();
        // A stored EXPANDING makes all three helpers true.
        assertTrue(Audio350080_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio350080_PlaylistManager.isLoading(host.app));
        assertTrue(Audio350080_PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences(Audio350080_PlaylistManager.PLAYLIST_PREFS, 0).edit()
                .putString(Audio350080_PlaylistManager.PLAYLIST_STATUS, "SAVING").commit();
        // A stored SAVING makes only isSavingOrExpanding true.
        assertFalse(Audio350080_PlaylistManager.isLoading(host.app));
        assertFalse(Audio350080_PlaylistManager.isExpanding(host.app));
        assertTrue(Audio350080_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
