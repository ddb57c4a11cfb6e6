/*
 * Keeps a map of audio cache entries keyed by URI, starts worker services that download files and
 * load or save that map, and reports each change as a local broadcast. Each download request
 * raises activeDownloads and holds the service in the foreground with a progress notification.
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver lower that count as each pending URI
 * finishes, is cancelled or fails, and at zero the map is saved if changed and the foreground
 * ends. Maps are shared through the static cacheMaps registry keyed by file name: startSaver
 * registers a map before starting AudioCacheSaver, and selectCacheMap and mergeCacheMap read from
 * it. Status changes pass through itemListener, which stamps lastChangeTime so that
 * hasUnsavedChanges can decide whether a save is due.
 */
package com.mivevio.thebestmaherzainoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheServiceApi operations delegate to the current cacheMap and treat a null map, as left by
 * onDestroy, as empty: getItem gives CacheItem.empty(), getFilePath gives "", and the boolean
 * queries give false.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Set in onCreate; every broadcast helper and receiver registration below relies on it being
     * set by then.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and created on the first putCacheMap. Being a ConcurrentHashMap it
     * cannot hold null keys or values, so putCacheMap skips empty names and removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. The map counts as unsaved while
     * the last item change is newer than the start of the last save that replied SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in progress, copied into lastSaveTime only when the matching SAVED
     * reply arrives.
     */
    private long savingTime;
    /**
     * Name of the cache file the current map belongs to. It stays empty until selectCacheMap sets
     * it, and while it is empty saveIfChanged starts nothing, because startSaver rejects empty
     * names.
     */
    String currentFilename = "";
    /**
     * File being saved, or "" when no save is running. startSaver refuses a second save of the
     * same name while it is set, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * File being loaded, or "" when no load is running. Loader replies in CANCELLED,
     * FILE_NOT_FOUND and ERROR form count only for this name; a LOADED reply for the current file
     * clears it.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for the running save. AudioCacheSaverReceiver starts and clears it
     * on any save outcome, and startLoader clears it when it starts that same file itself.
     */
    private String queuedFilename = "";
    /**
     * Number of download requests holding the service in the foreground. It rises in download and
     * falls when a request starts nothing or a pending URI ends, and each decrement clamps it at
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created on demand and set back to null once
     * empty, so null means none; isPending copes with both.
     */
    private Set<String> pendingDownloads;
    /**
     * Reports deletions done by the map itself: a DELETED broadcast on success, otherwise an error
     * broadcast whose message names the path.
     */
    private AudioCacheMap.ItemListener mapListener = new AudioCacheMap.ItemListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built before itemListener below is initialized, so only mapListener is attached here;
     * onCreate attaches itemListener, and replaces this map only if it is null or EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional outside observer set through setStatusListener; it is told of each status change
     * after the broadcast has gone out.
     */
    private StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Stamping lastChangeTime before anything else is what makes hasUnsavedChanges true after any
     * item status change, and so what lets saveIfChanged write the map.
     */
    private StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stores the map under filename, or removes the entry when the map is null. Null or empty
     * names are ignored entirely, so passing "" with a map registers nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (audioCacheMap != null) {
                    cacheMaps.put(filename, audioCacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the private "AudioCacheService" preferences,
     * under the key "notfound_" plus the file name; for "a.cache" the key is "notfound_a.cache".
     * An empty name returns false without reading.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the flag that isNotFound reads. Nothing in this class clears it again. apply() writes
     * to disk in the background, but later reads in the same process already see the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save that started at 900 ms and replied SAVED give
     * lastSaveTime 900, which is below 1000, so the map still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFilename. It starts nothing when currentFilename is empty or when a save
     * of that same name is already running, both through startSaver's guard.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Rejects an empty name, a null map, or a name already being saved. A different name can start
     * while another save runs; savingFilename then moves to the new name, and replies for the
     * earlier save are ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(final String savingFilename, AudioCacheMap audioCacheMap) {
        if (savingFilename != null && savingFilename.length() > 0 && audioCacheMap != null && !savingFilename.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the worker starts, so getCacheMap(savingFilename)
            // returns it from then on.
            putCacheMap(savingFilename, audioCacheMap);
            intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME", savingFilename);
            this.savingFilename = savingFilename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Handles a LOADED reply flagged MERGE_AND_DELETE. It takes the map registered under filename,
     * calls mergeFrom on it with the current map, adopts it as the current map under
     * currentFilename, then deletes the source file, marks it not found and drops its registry
     * entry. It returns false when filename is the current file or no map is registered for it.
     */
    private boolean mergeCacheMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.currentFilename)) {
                final AudioCacheMap cacheMap = getCacheMap(filename);
                if (cacheMap != null) {
                    // The listeners move to the adopted map so that its status changes and
                    // deletions keep reaching this service.
                    cacheMap.mapListener = this.mapListener;
                    cacheMap.itemListener = this.itemListener;
                    if (cacheMap != this.cacheMap && this.cacheMap != null) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = cacheMap;
                    // After this put and the removal below, the adopted map is reachable only
                    // under currentFilename, no longer under the merged file's name.
                    putCacheMap(this.currentFilename, this.cacheMap);
                    final File fileStreamPath = this.getFileStreamPath(filename);
                    final String absolutePath = fileStreamPath.getAbsolutePath();
                    if (fileStreamPath.exists()) {
                        // the merged file is deleted in the background; the result is not used
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(final boolean deleted) {
                            }
                        }).execute(new String[]{absolutePath});
                    }
                    // From here on isNotFound reports true for the merged file's name.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                        AudioCacheService.cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused. download() builds it with empty text, and PROGRESS replies set the
     * text and progress. Anything set on the builder is kept for later builds. Its channel id
     * "audio_cache" must match the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The set ignores a URI that is already present. The download counter is not touched here;
     * callers handle it.
     */
    private void addPendingDownload(final String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * The status goes out as the enum constant's name, so receivers get a string such as "READY"
     * rather than the enum.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.STATUS", status.name());
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with no message and an empty FILE extra, unlike broadcastErrorMessage,
     * which names the item and carries a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a download completes, carrying the source URI and the local path the file was
     * written to.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI", uri);
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the map for filename has been loaded or merged in.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as broadcastDownloaded, so one receiver can handle
     * both.
     */
    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI", uri);
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the extra carries only the file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false when the set is null, the URI is null, or the URI is not in the set.
     */
    final boolean isPending(final String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Saves the current map under the given name whether or not it has changed; currentFilename
     * stays as it is.
     */
    final void saveFile(final String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * If nothing is registered under the name, a fresh empty map is registered and the loader is
     * started; the entries of the previous map are not carried over. Otherwise the registered map
     * is adopted, and when merge is true the current entries are folded into it. Example:
     * switching from "a" to an unregistered "b" leaves an empty map until b's LOADED reply
     * arrives.
     */
    final void selectCacheMap(final String currentFilename, final boolean merge) {
        final AudioCacheMap cacheMap = getCacheMap(currentFilename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.itemListener = this.itemListener;
            putCacheMap(currentFilename, this.cacheMap);
            this.startLoader(currentFilename);
        } else {
            cacheMap.mapListener = this.mapListener;
            cacheMap.itemListener = this.itemListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set only after the loader has started; startLoader works from its argument and does not
        // read currentFilename.
        this.currentFilename = currentFilename;
    }

    /**
     * Refuses to start a second load of the file already loading. A different name replaces
     * loadingFilename, so the CANCELLED, FILE_NOT_FOUND and ERROR replies for the earlier load no
     * longer match. The loader is started with startService, not as a foreground service.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME", filename);
                this.loadingFilename = filename;
                this.startService(intent);
                // A queued load of this same file is now running, so it must not be started again
                // after the next save reply.
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }

    /**
     * The three setters below do nothing once onDestroy has nulled cacheMap.
     */
    public final void setItemFlag(final String uri, final boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(uri, flag);
        }
    }

    public final void setItemProgress(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(final String uri, final CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * A plain download that does not overwrite an existing file and does not autoplay.
     */
    public final boolean queueDownload(final String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending (without counting it again), when a cached file
     * already exists on disk, or when a download was started. Returns false with no map, an empty
     * URI, or no connectivity. The foreground notification and the counter are raised before any
     * of these checks, and lowered again when no download is started.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // This check comes before the counter is raised, so a URI already in flight never adds a
        // second count.
        if (this.isPending(uri)) {
            return true;
        }
        // Empty content text replaces any file name left on the shared builder by an earlier
        // progress update.
        final Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // When an entry is cached and its file still exists, nothing is downloaded: the status
            // becomes READY, ALREADY_IN_CACHE is broadcast and the counter is lowered. If the
            // entry is cached but its file is gone, the code falls through to a new download.
            if (!overwrite && this.cacheMap.isCached(uri)) {
                final String filePath = this.cacheMap.getFilePath(uri);
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI", uri);
                    intent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH", filePath);
                    this.broadcastManager.sendBroadcast(intent);
                    this.endForegroundRequest();
                    return true;
                }
            }
            // Without connectivity the item's status is left unchanged; control reaches the end,
            // where the counter is lowered and false returned.
            if (ConnectivityChecker.isConnected()) {
                this.cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs() returns false when the directory already exists, and that result is not
                // checked, so an existing directory is fine.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The new path is stored first, so the TO_PATH extra below reads the path just
                // created.
                this.cacheMap.setPath(uri, this.cacheMap.createFilePath(uri));
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH", this.cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this name with currentFilename when replies come
                // back; if the current file has changed by then, the finished download is handed
                // to AudioCacheUpdater for this file.
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivevio.thebestmaherzainoffline.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(downloadIntent);
                // The URI is marked pending only once the download has started. The count raised
                // above stays until a receiver sees this URI end.
                this.addPendingDownload(uri);
                return true;
            }
        }
        this.endForegroundRequest();
        return false;
    }

    /**
     * Lowers the counter for a download request that started no download, and drops foreground
     * when no download is left.
     */
    private void endForegroundRequest() {
        // Example: with two requests active the count goes from 2 to 1 and the notification stays;
        // from 1 to 0, stopForeground(true) also removes the notification.
        if (--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * Returns true for any cached entry, even though deletion of an existing file finishes later
     * in the background. A missing file only resets the entry. Returns false with no map, an empty
     * URI, or an uncached entry.
     */
    public final boolean deleteCachedFile(final String uri) {
        // The callback below captures filePath from this call, so DELETED or the error message
        // names the path the delete was started with.
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (this.cacheMap.isCached(uri)) {
                final String filePath = this.cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        // The callback reads the cacheMap field when it runs, which can be a
                        // different map than the one that was current when the delete started, or
                        // null once the service is destroyed.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(final boolean deleted) {
                                if (deleted) {
                                    if (cacheMap != null) {
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(new String[]{filePath});
                        return true;
                    }
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    this.cacheMap.setFlag(uri, false);
                    this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the map, or returns CacheItem.empty() when the map is null.
     */
    public final CacheItem getItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * False when the map is null or has no entry for the URI.
     */
    public final boolean hasItem(final String uri) {
        return this.cacheMap != null && this.cacheMap.contains(uri);
    }

    /**
     * Asks the map whether the entry is cached; this does not check that the file exists, unlike
     * the check in download().
     */
    public final boolean isCached(final String uri) {
        return this.cacheMap != null && this.cacheMap.isCached(uri);
    }

    /**
     * Delegates to the map, or returns "" when the map is null.
     */
    public final String getFilePath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Replaces any earlier listener; passing null stops notifications to the outside observer.
     */
    public final void setStatusListener(final StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * broadcastManager is set first because every receiver registration below goes through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration. The
            // id "audio_cache" is the one the notification builder uses.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A map already set up by the field initializer is kept; the item listener is attached to
        // whichever map remains.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.itemListener = this.itemListener;
        // Each receiver is registered only once, guarded by a null check, and each registration
        // has a matching unregister in onDestroy.
        if (this.downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
            // Starting from "" rather than null lets startSaver's equals check and the reply
            // checks compare against a plain string.
            this.savingFilename = "";
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
            // Set to "" for the same reason as savingFilename above.
            this.loadingFilename = "";
        }
        if (this.updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    /**
     * The receivers are unregistered before saveIfChanged runs, so this instance never receives
     * the reply to that final save. savingFilename is reset to "" first, so the final save starts
     * even if a save of the same file was still running. The map stays in cacheMaps under any name
     * it was registered under.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.itemListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Adds no extra work beyond the base class.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when no FILENAME extra is given. SET_ITEM and unknown actions are ignored. DOWNLOAD and
     * DELETE pass their extras on to download and deleteCachedFile.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.START")) {
            if (action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                // If neither the extra nor currentFilename gives a name, filename stays null or
                // empty and startSaver ignores it.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED the save happens only when there are unsaved changes;
                // without the flag it always happens.
                if (!intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveFile(filename);
                }
            } else if (action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                // Same fallback as for SAVE_CACHE; startLoader ignores a name that is still empty.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                this.startLoader(filename);
            } else if (!action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.DOWNLOAD")) {
                    this.download(intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI"), intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.mivevio.thebestmaherzainoffline.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY, so the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, which the base class handles, when clients
     * bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Turns FileDownloader replies into map updates and AudioCache broadcasts. A reply counts when
     * its AUDIO_CACHE_FILENAME is the current file or its URI is in the current map. For
     * current-file replies the counter is lowered even when the URI is not pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast, against currentFilename as it is when the reply arrives
            // rather than when the download started.
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // DOWNLOADING sets the status, adds the URI to the pending set (a no-op if it
                    // is already there) and relays the reply as an AudioCache DOWNLOADING
                    // broadcast; the counter is not changed.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(uri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH", path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Because the action strings differ, at most one of this check and the DOWNLOADING
            // check above can match the same broadcast.
            if ("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        final String path = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH");
                        // The flag marks the entry as cached; the DOWNLOADED status follows it.
                        AudioCacheService.this.cacheMap.setFlag(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the reply asks for
                        // autoplay, and a CanceledException is ignored.
                        if (intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make isPending
                        // false for this URI.
                        final boolean wasPending = isCurrentCache || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // Example: with two downloads running the count drops from 2 to 1 and the
                        // service stays in the foreground; the second reply brings it to 0, saves
                        // the map if it changed and ends the foreground.
                        if (wasPending) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the URI sits in the current map but the download started
                    // under another cache file, so both that map and the other file are updated.
                    // The URI has already left the pending set above, so the updater's SAVED reply
                    // will not lower the counter a second time.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file, so that file is updated separately
                        final String path = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied, which lets AudioCacheUpdaterReceiver send the autoplay
                                // intent once the other file is updated.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.KEY", uri);
                            updaterIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        // The byte counts arrive as longs and are cast to int for setProgress.
                        final long progressBytes = intent.getLongExtra("com.mivevio.thebestmaherzainoffline.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.mivevio.thebestmaherzainoffline.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.TO_PATH");
                        // only the file name part of the path is shown
                        String fileName = "";
                        if (path != null) {
                            int separatorIndex = path.lastIndexOf('/');
                            // A backslash is tried only when the path has no forward slash.
                            if (separatorIndex < 0) {
                                separatorIndex = path.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                fileName = path.substring(separatorIndex + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        // Posting under the id used in startForeground updates that same
                        // notification instead of adding a new one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        // CANCELLED always sets the status for a matching reply, but lowers the
                        // counter only for the current file or a pending URI.
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // ERROR sets the status and relays the downloader's message when it has one;
                    // otherwise it sends a plain error broadcast. The counter follows the same
                    // rule as for CANCELLED.
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILE", uri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentCache || AudioCacheService.this.isPending(uri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(uri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies flagged MERGE_AND_DELETE never touch loadingFilename: LOADED
     * merges, FILE_NOT_FOUND marks the file not found, and ERROR is ignored. Other replies count
     * only for the current file, or for the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.MERGE_AND_DELETE", false)) {
                        // lastChangeTime is stamped so the merged entries count as unsaved and the
                        // next saveIfChanged writes them under currentFilename.
                        if (AudioCacheService.this.mergeCacheMap(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // With merge true, the map registered under this name is adopted, and the
                        // entries gathered while loading are folded in when it is a different
                        // object from the current map.
                        AudioCacheService.this.selectCacheMap(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                // A cancel only counts for the file being loaded; an older load replaced by
                // startLoader is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.MERGE_AND_DELETE", false)) {
                    // In merge mode a missing file is marked not found without an error broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies count only when they match savingFilename. Each outcome clears the guard and starts
     * any queued load. Only SAVED advances lastSaveTime, to the time the save started, so changes
     * made while it ran, and after a failed or cancelled save, stay unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivevio.thebestmaherzainoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. SAVED always sends the autoplay intent when asked and broadcasts
     * DOWNLOADED. All three outcomes lower the counter only when the key is still pending.
     * CANCELLED and ERROR change no status and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.PATH");
                    if (intent.getBooleanExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivevio.thebestmaherzainoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // The key is still pending only if FileDownloaderReceiver did not already
                    // remove it, that is, when the URI was not in the current map when DOWNLOADED
                    // arrived.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches. Here it follows the removal
                        // from the pending set, so listeners that call isPending see false.
                        broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    // Mirrors the SAVED branch, but sends no DOWNLOADED broadcast because nothing
                    // was recorded.
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivevio.thebestmaherzainoffline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
