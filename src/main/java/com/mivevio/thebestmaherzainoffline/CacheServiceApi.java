package com.mivevio.thebestmaherzainoffline;

import android.app.PendingIntent;

/**
 * What a bound in-process client can ask of AudioCacheService.
 */
public interface CacheServiceApi {
    void setItemFlag(String uri, boolean flag);

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.Status status);

    boolean queueDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    void setStatusListener(StatusListener listener);
}
