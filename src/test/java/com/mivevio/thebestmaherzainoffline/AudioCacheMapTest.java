package com.mivevio.thebestmaherzainoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap newMap() {
        AudioCacheMap map = new AudioCacheMap((uri, path, deleted) -> events.add("deleted " + uri + " " + deleted));
        map.itemListener = (uri, status) -> events.add(uri + " " + status);
        return map;
    }

    @Test
    public void statusChangesAreToldOnce() {
        AudioCacheMap map = newMap();
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setStatus("u", CacheItem.Status.QUEUED);
        map.setStatus("u", CacheItem.Status.DOWNLOADING);
        assertEquals("[u QUEUED, u DOWNLOADING]", events.toString());
    }

    @Test
    public void mergeTakesEveryEntryAndOthersWin() {
        AudioCacheMap map = newMap();
        map.setPath("a", "/a1");
        map.setPath("b", "/b1");
        AudioCacheMap other = newMap();
        other.setPath("b", "/b2");
        other.setPath("c", "/c2");
        map.mergeFrom(other);
        assertArrayEquals(new String[]{"/a1", "/b2", "/c2"},
                new String[]{map.getFilePath("a"), map.getFilePath("b"), map.getFilePath("c")});
    }

    @Test
    public void newPathDeletesTheOldFileOnDisk() throws Exception {
        AudioCacheMap map = newMap();
        new File(map.getDirectory()).mkdirs();
        String first = map.createFilePath("http://host/dir/song.mp3");
        assertEquals("song.mp3", new File(first).getName());
        map.setPath("u", first);
        String second = map.createFilePath("http://host/other/song.mp3");
        assertNotEquals(first, second);
        map.setPath("u", second);
        assertTrue(events.isEmpty());

        assertTrue(new File(second).createNewFile());
        map.setPath("u", first);
        assertFalse(new File(second).exists());
        assertEquals("[deleted u true]", events.toString());
    }

    @Test
    public void savedMapLoadsBackTheSameEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = newMap();
        map.setPath("u", "/music/u.mp3");
        map.setFlag("u", true);
        map.setProgress("u", 70);
        map.setStatus("u", CacheItem.Status.DOWNLOADED);
        map.setStatus("v", CacheItem.Status.ERROR);
        map.save(app, "cache.bin");

        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(app, "cache.bin");
        CacheItem item = loaded.getItem("u");
        assertEquals("/music/u.mp3 true 70 DOWNLOADED", item.path + " " + item.flag + " " + item.progress + " " + item.status);
        assertEquals(CacheItem.Status.ERROR, loaded.getItem("v").status);
        assertFalse(loaded.isCached("v"));
        assertFalse(loaded.contains("w"));
    }
}
