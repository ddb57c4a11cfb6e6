package com.mivevio.thebestmaherzainoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that reads the cache file FILENAME into a new AudioCacheMap and registers
 * it with AudioCacheService.putCacheMap. It replies LOADED, FILE_NOT_FOUND or ERROR, each with
 * the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivevio.thebestmaherzainoffline.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivevio.thebestmaherzainoffline.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cacheMap = new AudioCacheMap(null);
        String action;
        try {
            cacheMap.load(this, filename);
            AudioCacheService.putCacheMap(filename, cacheMap);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
