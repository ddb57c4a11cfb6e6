package com.mivevio.thebestmaherzainoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that records a finished download in a cache file other than the active
 * one (action SET_DOWNLOADED): KEY is marked downloaded at PATH in the map of
 * AUDIO_CACHE_FILENAME, registered or read from its file, and the file is written. It replies
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivevio.thebestmaherzainoffline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivevio.thebestmaherzainoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivevio.thebestmaherzainoffline.extra.KEY";
    private static final String EXTRA_PATH = "com.mivevio.thebestmaherzainoffline.extra.PATH";
    // Apart from the notifications of AudioCacheService and AudioCacheSaver.
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    cacheMap.load(this, filename);
                }
                cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
                cacheMap.setFlag(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
