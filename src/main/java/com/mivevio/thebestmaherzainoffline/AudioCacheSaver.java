package com.mivevio.thebestmaherzainoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background service that writes the map registered with AudioCacheService.getCacheMap(FILENAME)
 * to that file. It replies SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivevio.thebestmaherzainoffline.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivevio.thebestmaherzainoffline.extra.FILENAME";
    // Apart from AudioCacheService's notification, which this one must not replace.
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache worker started with startForegroundService shows while it
     * works, on AudioCacheService's channel.
     */
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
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
