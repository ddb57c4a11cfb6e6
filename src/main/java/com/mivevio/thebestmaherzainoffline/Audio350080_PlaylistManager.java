package com.mivevio.thebestmaherzainoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads a playlist from a file, expands it from resource arrays
 * of tracks or saves it to a file. The loaded playlist is saved in Audio350080_PlaylistManager#currentPlaylist
 * static variable. It makes it sharable across the app.
 * Request to load/expand/save a playlist should be initiated with startService method.
 * Application should use BroadcastReceiver and register for
 * - com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_LOADED
 * - com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * - com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * - com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_SAVED
 * - com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.ERROR
 */
public class Audio350080_PlaylistManager extends IntentService {

    // An intent action to load a playlist from a file
    private static final String ACTION_LOAD  = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.action.LOAD";
    // An intent action to expand a playlist from res
    private static final String ACTION_EXPAND  = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.action.EXPAND";
    // An intent action to save the current playlist to a file
    private static final String ACTION_SAVE =  "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.action.SAVE";
    // An intent action to cancel any current playlist loading/expanding/saving task
    private static final String ACTION_CANCEL  = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.action.CANCEL";
    // An intent extra with the status of the manager
    private static final String EXTRA_STATUS = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.STATUS";

    // An intent extra with the filename of a playlist
    private static final String EXTRA_FILENAME = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.FILENAME";
    // An intent extra with the playlist age after which it is considered expired and must be reloaded
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // An intent extra with the ID of a playlist
    private static final String EXTRA_PLAYLIST_ID = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.PLAYLIST_ID";

    // An intent extra with the flag that the playlist is saved into a file after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // An intent extra with the resource ID of the string array with track files
    private static final String EXTRA_FILES_RES_ID = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.FILES_RES_ID";
    // An intent extra with the resource ID of the string array with track titles
    private static final String EXTRA_TITLES_RES_ID = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.TITLES_RES_ID";
    // An intent extra with the resource ID of the string array with track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // An intent extra with the resource ID of the string array with track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivevio.thebestmaherzainoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //A broadcast action of successful playlist loading
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // A broadcast action of unsuccessful playlist loading
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // A broadcast action of successful playlist expanding
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // A broadcast action of a completed playlist save to a file
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // A broadcast action upon an error with playlist loading, playlist expanding, playlist saving
    public static final String BROADCAST_ERROR = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.broadcast.ERROR";

    //shared preferences that store the status of the playlist manager
    public static final String PLAYLIST_PREFS  = "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager";
    /**
     * Holds the status as an enum name, and readStatus() parses it with valueOf(). Renaming or
     * removing a PlaylistManagerStatus constant makes a stored value unreadable, and valueOf()
     * throws.
     */
    public static final String PLAYLIST_STATUS = "STATUS";

    // static field to easily access and share between activities/application
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    // LocalBroadcastManager instance to send broadcasts
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Every ACTION_* and BROADCAST_* constant starts with this prefix, so callers can match
     * actions against it; the EXTRA_* names do not share it.
     */
    public static String getActionPrefix () {
        return "com.mivevio.thebestmaherzainoffline.Audio350080.PlaylistManager.";
    }

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * The name is used for the worker thread that runs onHandleIntent().
     */
    public Audio350080_PlaylistManager() {
        super("Audio350080_PlaylistManager");
    }

    /**
     * Creates an intent that loads the binary file with playlist.
     * @param context Context to start the service
     * @param fileName file name to load
     * @return new intent to start the action
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent( ACTION_LOAD, null,
                context, Audio350080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means the age check is skipped. The 24-hour default in onHandleIntent()
        // only applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an intent that loads the playlist file and reports it STALE when it is older than
     * maxAgeMillisecs.
     */
    static Intent createLoadIntent(Context context, String fileName, long maxAgeMillisecs) {
        Intent intent = createLoadIntent(context, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Creates an intent that expands the current playlist with the tracks of four string-array
     * resources and, when saveAfterExpanding is set, saves it to fileName.
     */
    static Intent createExpandIntent(Context context, int filesResID, int titlesResID, int descriptionsResID,
                                     int typesResID, boolean saveAfterExpanding, String fileName) {
        Intent intent = new Intent( ACTION_EXPAND, null,
                context, Audio350080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResID);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResID);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResID);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, typesResID);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        intent.putExtra(EXTRA_FILENAME, fileName);
        return intent;
    }

    /**
     * Creates an intent that saves the current playlist to the file.
     */
    static Intent createSaveIntent(Context context, String fileName) {
        Intent intent = new Intent( ACTION_SAVE, null,
                context, Audio350080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        return intent;
    }

    /**
     * Creates an intent that cancels the running and queued playlist work.
     */
    static Intent createCancelIntent(Context context) {
        return new Intent( ACTION_CANCEL, null,
                context, Audio350080_PlaylistManager.class);
    }

    /**
     * Read the playlist from the file
     * @param fileName file name to load
     * @param maxPlaylistAge maximum age of the playlist file, not checked if not positive
     * @return a constructed Playlist object or null
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAge) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) try {
            // The time is taken before loading, so the time spent reading does not add to the
            // playlist age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            // If the file was cancelled or ended in ERROR, no status is set here and the caller's
            // LOADING stays.
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.ERROR) {
                long playlistAge = now - playlistFile.timestamp;
                // A non-positive maxPlaylistAge turns the age check off. A negative age, from a
                // file timestamp in the future, counts as stale. Example: with maxPlaylistAge
                // 86,400,000 and a file 90,000,000 ms old, the status becomes STALE.
                if (maxPlaylistAge <= 0 || playlistAge >= 0 && playlistAge <= maxPlaylistAge) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistManagerStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Other components can query the state
     * without binding to the service.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS))
                status = PlaylistManagerStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast in this class goes through
        // this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //cancel the file operation and the expanding if they are still running
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                    || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
          || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 3600 * 1000 = 86,400,000 ms. This stays within int range before it is
                // widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over a successful load, so in that case currentPlaylist is
                    // left unchanged.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        //playlist loaded if the intent was not cancelled and assigned to static variable
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast intent is handed over,
                        // so receivers that call getCurrentPlaylist() get the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(Audio350080_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist(): NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING if the file read failed without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                final Playlist playlist = Audio350080_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = null;
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // A missing extra gives 0, and getStringArray(0) throws
                    // Resources.NotFoundException. All four resource IDs must be supplied.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. A null name passes this
                    // test, but savePlaylist() then reports ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled && playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(typesResID);
                                //get playlist properties and apply them to expander
                                expander.options = playlist.options;
                                expander.attributes = playlist.attributes;
                                expander.metadata = playlist.metadata;
                                expander.extras = playlist.extras;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }
                    }
                    // Cancellation is checked after build(), so a cancelled expansion discards its
                    // result.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        //notify the audio service about the replaced playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast intent is
                            // handed over.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, fileName);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // This saves whatever playlist is shared when the intent is handled. A null
                // playlist ends in ERROR_SAVING.
                final Playlist playlist = Audio350080_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here because this runs on the main thread at once, not after the
        // intents already queued for onHandleIntent(). The cancelled flag is never cleared on this
        // service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            //sets this flag to cancel all running tasks
            cancelled = true;
            //cancel the file operation and the expanding
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf() without a start ID stops the service even with intents still queued, so
            // those intents are dropped.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent() does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast. On
     * success it broadcasts PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.state = Playlist.PlaylistFile.FileState.RUNNING;
                DataOutputStream dataOutStream = null;
                try {
                    dataOutStream = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(fileName, Context.MODE_PRIVATE)));
                    playlistFile.write(dataOutStream);
                    playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
                } catch (IOException e) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                    // Rethrown so the outer catch turns it into ERROR_SAVING.
                    throw e;
                } finally {
                    // An IOException from flush() or close() also reaches the outer catch. The
                    // result is then ERROR_SAVING even if the state was already set to DONE.
                    if (dataOutStream != null) {
                        try {
                            dataOutStream.flush();
                        } finally {
                            dataOutStream.close();
                        }
                    }
                }
                setStatus(PlaylistManagerStatus.SAVED);
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Skips the error reporting that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the shared preferences in step. commit() writes synchronously, so
     * readStatus() sees the new value once this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so setStatus() must be called before this.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
