package com.mivevio.thebestmaherzainoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by URI. The saver, loader and updater services
 * read and write it from their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface ItemListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    // Told of the files the map deletes.
    public volatile ItemListener mapListener;
    // Told of each status change.
    public volatile StatusListener itemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ItemListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem getOrAdd(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes in every entry of other; one of other replaces this map's entry for the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public void setFlag(String uri, boolean flag) {
        getOrAdd(uri).flag = flag;
    }

    public void setProgress(String uri, int progress) {
        getOrAdd(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = getOrAdd(uri);
        if (item.status != status) {
            item.status = status;
            StatusListener listener = itemListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * A new path replaces the entry's old one; the old file, if it is on disk, is deleted and
     * the deletion reported to mapListener.
     */
    public void setPath(String uri, String path) {
        CacheItem item = getOrAdd(uri);
        String oldPath = item.path;
        item.path = path;
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                ItemListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, oldPath, deleted);
                }
            }
        }
    }

    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    /**
     * Returns "" for a URI the map lacks.
     */
    public String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    /**
     * The folder for cached audio, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment that neither a file nor an
     * entry holds yet.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || holdsPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Returns CacheItem.empty() for a URI the map lacks.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the entries to the named file in the app's files folder: their count, then each
     * URI, path, flag, progress and status name.
     */
    public void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // A copy, so that the count matches the entries while downloads change the map.
            Map<String, CacheItem> entries = new HashMap<>(items);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.flag);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the named file, written by save(). A missing file throws
     * FileNotFoundException.
     */
    public void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.progress = in.readInt();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }
}
