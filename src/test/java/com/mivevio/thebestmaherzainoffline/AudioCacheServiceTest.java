/*
 * Tests the audio cache service through ServiceHost, which creates it from a START intent and then
 * binds it. The tests drive it in two ways: through the bound CacheServiceApi calls, and through
 * DELETE intents that reach onStartCommand. Each test builds a new host, so recorded broadcasts
 * begin at index 0. tearDown destroys the services the host still holds and unregisters its
 * receiver. Checks on broadcasts poll with host.run, which hands on started intents and idles
 * loopers until the condition holds or the timeout passes.
 */
package com.mivevio.thebestmaherzainoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private ServiceHost host;
    private AudioCacheService service;
    private CacheServiceApi client;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        host = new ServiceHost();
        // START comes first so the host creates the service; bind then reuses that same
        // controller, because the host creates a service only when its name is not yet mapped.
        host.start(new Intent(ServiceHost.CACHE + "action.START", null, host.app, AudioCacheService.class));
        service = ((LocalBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
        // Tests call through the interface type, while the concrete service stays reachable for
        // its cacheMap field.
        client = service;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        List<String> changes = new ArrayList<>();
        // Each status callback is recorded as "uri status", so the list shows exactly which calls
        // reached the listener.
        client.setStatusListener((uri, status) -> changes.add(uri + " " + status));
        client.setItemStatus("u", CacheItem.Status.QUEUED);
        client.setItemFlag("u", true);
        client.setItemProgress("u", 30);
        // Only the status call reached the listener; the flag and progress calls added nothing.
        assertEquals("[u QUEUED]", changes.toString());
        // The broadcast is delivered only once loopers are idled, so this polls for up to 5000 ms
        // instead of checking at once.
        assertTrue(host.run(() -> host.since(0, ServiceHost.CACHE + "broadcast.STATUS_CHANGE") != null, 5000));
        Intent change = host.since(0, ServiceHost.CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("u QUEUED", change.getStringExtra(ServiceHost.EXTRA + "FILE") + " "
                + change.getStringExtra(ServiceHost.EXTRA + "STATUS"));

        CacheItem item = client.getItem("u");
        assertEquals(30, item.progress);
        // The flag alone makes the entry count as cached, although no path was set.
        assertTrue(client.hasItem("u") && client.isCached("u"));
        assertEquals("", client.getFilePath("u"));
        assertFalse(client.hasItem("v") || client.isCached("v"));
    }

    /**
     * Creates a real empty file, records its absolute path in the service's cache map and sets the
     * flag, so the entry is cached with a file on disk; the assertion fails if the file already
     * exists.
     */
    private File cachedFile(String uri) throws Exception {
        File file = new File(host.app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(uri, file.getAbsolutePath());
        client.setItemFlag(uri, true);
        return file;
    }

    /**
     * Builds a DELETE intent naming the uri in the FROM_URI extra; tests pass it to host.start so
     * it reaches onStartCommand directly.
     */
    private Intent delete(String uri) {
        return new Intent(ServiceHost.CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(ServiceHost.EXTRA + "FROM_URI", uri);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile("u");
        client.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        host.start(delete("u"));
        assertTrue(host.run(() -> host.since(0, ServiceHost.CACHE + "broadcast.DELETED") != null, 5000));
        // The DELETED broadcast reports the removed file's path in TO_PATH.
        assertEquals(file.getAbsolutePath(), host.since(0, ServiceHost.CACHE + "broadcast.DELETED")
                .getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(client.isCached("u"));
        // After the delete, the flag is cleared and the status falls back to READY.
        assertEquals(CacheItem.Status.READY, client.getItem("u").status);
    }

    @Test
    public void deleteOfAGoneFileResetsTheEntryAndUnknownUriIsRefused() {
        // The path points at a file that is never created.
        service.cacheMap.setPath("u", new File(host.app.getFilesDir(), "gone.mp3").getAbsolutePath());
        client.setItemFlag("u", true);
        client.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        host.start(delete("u"));
        // The condition never holds, so this just gives the delete work 300 ms to run.
        host.run(() -> false, 300);
        assertFalse(client.isCached("u"));
        assertEquals(CacheItem.Status.READY, client.getItem("u").status);
        // A missing file still resets the entry but produces no DELETED broadcast.
        assertNull(host.since(0, ServiceHost.CACHE + "broadcast.DELETED"));
        // A uri with no entry is refused with false.
        assertFalse(client.deleteCachedFile("v"));
        assertNotNull(host.since(0, ServiceHost.CACHE + "broadcast.STATUS_CHANGE"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillReports() throws Exception {
        File file = cachedFile("u");
        assertTrue(client.deleteCachedFile("u"));
        // Removing the controller from the host's map before destroying it keeps tearDown from
        // destroying it a second time; the following poll shows the delete still finishes and
        // broadcasts after the service is gone.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        assertTrue(host.run(() -> host.since(0, ServiceHost.CACHE + "broadcast.DELETED") != null, 5000));
        assertFalse(file.exists());
    }

    /**
     * No network: the device is offline.
     */
    @Implements(ConnectivityChecker.class)
    public static class Offline {
        /**
         * Replaces the static connectivity check only in tests that list Offline in their Config
         * shadows.
         */
        @Implementation
        protected static boolean isConnected() {
            return false;
        }
    }

    @Test
    @Config(shadows = Offline.class)
    public void offlineDeleteStillDeletesAndARefusedDownloadDropsTheNotification() throws Exception {
        File file = cachedFile("u");
        assertTrue(client.deleteCachedFile("u"));
        // The delete of a local file goes ahead with no network.
        assertTrue(host.run(() -> !file.exists(), 5000));
        assertFalse(client.download("w", false, false, null));
        // After the refused download, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
