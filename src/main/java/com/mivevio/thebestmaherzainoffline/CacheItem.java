package com.mivevio.thebestmaherzainoffline;

/**
 * An entry of an AudioCacheMap: the path of its file, its flag (the file has been downloaded),
 * the download progress and its status.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public int progress;
    public Status status = Status.READY;

    /**
     * A new entry that no map holds: no path, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
