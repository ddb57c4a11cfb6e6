package com.mivevio.thebestmaherzainoffline;

/**
 * Told of each change of a cache entry's status.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
