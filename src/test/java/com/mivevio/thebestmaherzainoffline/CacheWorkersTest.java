/*
 * Runs the cache service's download, save, load, merge and cancel jobs end to end. The service
 * starts worker services with startService, and host.run hands each of those intents to the
 * service it names. A local HttpServer on a free port serves repeatable random bodies, an audio
 * path with an HTML content type, a 404 for anything else, and a slow body gated by two latches.
 * setUp starts and binds the service, selects ACTIVE, and waits for the ERROR broadcast, since no
 * file of that name exists yet. Tests take the broadcast count before an action and search only
 * from there, so the setup ERROR and earlier results are not mistaken for new ones.
 */
package com.mivevio.thebestmaherzainoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The cache service's jobs through the worker services it starts, with downloads served on
 * 127.0.0.1 by the test itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkersTest {
    /**
     * This is the cache file name selected in setUp; most tests expect results to be saved under
     * it.
     */
    private static final String ACTIVE = "active.bin";
    /**
     * Filled from fixed seeds in setUp, so both bodies are the same in every run and differ from
     * each other.
     */
    private final byte[] one = new byte[20000];
    private final byte[] two = new byte[3000];
    /**
     * The slow handler counts down slowStarted once the first 20000 bytes are flushed. It then
     * waits on slowRelease, for at most 10 s, before sending the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        new Random(1).nextBytes(one);
        new Random(2).nextBytes(two);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while the slow handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/one.mp3")) {
                respond(exchange, "audio/mpeg", one);
            } else if (path.equals("/two.mp3")) {
                respond(exchange, "audio/mpeg", two);
            } else if (path.equals("/page.mp3")) {
                // The path ends in .mp3, but the content type is HTML; refusedDownloadsEndInError
                // expects this to end in ERROR.
                respond(exchange, "text/html; charset=utf-8", two);
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The response declares 40000 bytes but sends only half until it is released, so
                // the download stays in progress.
                exchange.sendResponseHeaders(200, 2 * one.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(one);
                    body.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                    body.write(one);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();

        AudioCacheService.putCacheMap(ACTIVE, null);
        host = new ServiceHost();
        host.start(new Intent(ServiceHost.CACHE + "action.START", null, host.app, AudioCacheService.class));
        service = ((LocalBinder<AudioCacheService>) host.bind(new Intent(host.app, AudioCacheService.class))).getService();
        service.selectCacheMap(ACTIVE, false);
        // the new cache file is not found yet
        assertTrue(host.run(() -> host.since(0, ServiceHost.CACHE + "broadcast.ERROR") != null, 5000));
    }

    @After
    public void tearDown() {
        // Services are destroyed first; the slow handler is released next so its thread can end;
        // the server stops last with no delay.
        host.stop();
        slowRelease.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends 200 with the exact body length; closing the stream in try-with-resources ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The runtime type of value picks the putExtra overload. A Boolean becomes a boolean extra, as
     * in cacheIntent("SAVE_CACHE", "ONLY_IF_CHANGED", true); anything else is cast to String.
     */
    private Intent cacheIntent(String action, String name, Object value) {
        Intent intent = new Intent(ServiceHost.CACHE + "action." + action, null, host.app, AudioCacheService.class);
        return value instanceof Boolean ? intent.putExtra(ServiceHost.EXTRA + name, (Boolean) value)
                : intent.putExtra(ServiceHost.EXTRA + name, (String) value);
    }

    private Intent awaitBroadcast(int from, String name) {
        // The broadcast name is the assertion message, so a timeout after 20 s says which
        // broadcast never came.
        assertTrue(name, host.run(() -> host.since(from, ServiceHost.CACHE + "broadcast." + name) != null, 20000));
        return host.since(from, ServiceHost.CACHE + "broadcast." + name);
    }

    @Test
    public void downloadsLandInTheCacheAndTheLastOneSaves() throws IOException {
        List<Intent> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Progress broadcasts come from the downloader's own action, which ServiceHost does not
        // record, so this test registers its own receiver.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, filter);
        // startService only queues the intents; awaitBroadcast's polling hands them to the
        // service.
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url("/one.mp3")));
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url("/two.mp3")));
        assertEquals(ACTIVE, awaitBroadcast(0, "SAVED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertNotNull(host.since(0, ServiceHost.CACHE + "broadcast.DOWNLOADING"));
        assertNotNull(host.since(0, ServiceHost.CACHE + "broadcast.STATUS_CHANGE"));
        Intent downloaded = host.since(0, ServiceHost.CACHE + "broadcast.DOWNLOADED");
        // The DOWNLOADED broadcast found first is the one for one.mp3, and its TO_PATH matches the
        // path the service holds for that uri.
        assertEquals(service.getFilePath(url("/one.mp3")), downloaded.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
        String[] uris = {url("/one.mp3"), url("/two.mp3")};
        byte[][] bodies = {one, two};
        for (int i = 0; i < 2; i++) {
            CacheItem item = service.getItem(uris[i]);
            assertTrue(item.flag);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            // Each downloaded file sits directly in the cache map's directory and holds the served
            // bytes unchanged.
            assertEquals(service.cacheMap.getDirectory(), new File(item.path).getParent());
            assertArrayEquals(bodies[i], Files.readAllBytes(new File(item.path).toPath()));
        }
        assertTrue(host.app.getFileStreamPath(ACTIVE).exists());
        Intent first = progress.get(0);
        assertEquals(uris[0], first.getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        // The first progress report gives the full 20000-byte length as its total and a positive
        // byte count.
        assertEquals(one.length, first.getLongExtra(ServiceHost.EXTRA + "TOTAL_BYTES", 0));
        assertTrue(first.getLongExtra(ServiceHost.EXTRA + "PROGRESS_BYTES", 0) > 0);

        // Counting from here, the repeated request for one.mp3 must answer ALREADY_IN_CACHE and
        // leave the foreground.
        int before = host.broadcasts.size();
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url("/one.mp3")));
        assertEquals(uris[0], awaitBroadcast(before, "ALREADY_IN_CACHE").getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInError() {
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url("/missing.mp3")));
        host.app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url("/page.mp3")));
        // The count is taken before polling, so the setup ERROR broadcast lies below it and only a
        // new ERROR can match.
        int before = host.broadcasts.size();
        assertTrue(host.run(() -> service.getItem(url("/missing.mp3")).status == CacheItem.Status.ERROR
                && service.getItem(url("/page.mp3")).status == CacheItem.Status.ERROR, 20000));
        awaitBroadcast(before, "ERROR");
        assertFalse(service.isCached(url("/missing.mp3")) || service.isCached(url("/page.mp3")));
    }

    @Test
    public void stoppedDownloaderCancelsTheDownload() throws Exception {
        String uri = url("/slow.mp3");
        // host.start hands DOWNLOAD to the service at once. The downloader start it issues is
        // taken here as the next started service, so the test holds the downloader's controller
        // instead of letting host.run deliver it.
        host.start(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        Intent request = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader = host.service(request);
        downloader.withIntent(request).startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // The downloader is destroyed while the server holds back the second half; releasing the
        // server afterwards lets the blocked read return.
        downloader.destroy();
        slowRelease.countDown();
        // The test waits up to 10 s for each FileDownloader looper thread, so the cancelled job
        // has finished before the status and the file are checked.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("FileDownloader")) {
                looper.getThread().join(10000);
            }
        }
        assertTrue(host.run(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED, 5000));
        // The partial file at the uri's path is removed once the download is cancelled.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsIntoAFreshServiceAndUnchangedIsNotSaved() {
        service.setItemFlag("u", true);
        service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        int before = host.broadcasts.size();
        host.app.startService(cacheIntent("SAVE_CACHE", "FILENAME", ACTIVE));
        awaitBroadcast(before, "SAVED");
        int saved = host.broadcasts.size();
        // Nothing has changed since the previous save, so no SAVED follows within the 300 ms wait.
        host.app.startService(cacheIntent("SAVE_CACHE", "ONLY_IF_CHANGED", true));
        host.run(() -> false, 300);
        assertNull(host.since(saved, ServiceHost.CACHE + "broadcast.SAVED"));

        AudioCacheService.putCacheMap(ACTIVE, null);
        // The old service is dropped from the host's map, so the bind below creates a new
        // instance, which must read ACTIVE from disk.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        @SuppressWarnings("unchecked")
        AudioCacheService fresh = ((LocalBinder<AudioCacheService>) host.bind(
                new Intent(host.app, AudioCacheService.class))).getService();
        int loading = host.broadcasts.size();
        fresh.selectCacheMap(ACTIVE, false);
        // LOADED names the file it read, and the entry comes back flagged and DOWNLOADED.
        assertEquals(ACTIVE, awaitBroadcast(loading, "LOADED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(fresh.isCached("u"));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("u").status);
    }

    @Test
    public void aChangeDuringASaveIsSavedNext() throws InterruptedException {
        host.start(cacheIntent("SAVE_CACHE", "FILENAME", ACTIVE));
        Thread.sleep(10);
        // The status change is made after the save request has been handed to the service.
        service.setItemStatus("u", CacheItem.Status.QUEUED);
        awaitBroadcast(0, "SAVED");
        int saved = host.broadcasts.size();
        host.app.startService(cacheIntent("SAVE_CACHE", "ONLY_IF_CHANGED", true));
        // A second SAVED here shows that the change still counted as unsaved, so the
        // only-if-changed save wrote the file again.
        awaitBroadcast(saved, "SAVED");
    }

    @Test
    public void mergeAndDeleteFoldsAnOldCacheFileIn() throws IOException {
        // Builds a separate map on disk holding only the flagged entry "old", while the live map
        // gets "new".
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("old", true);
        old.save(host.app, "old.bin");
        service.setItemStatus("new", CacheItem.Status.QUEUED);
        int before = host.broadcasts.size();
        // The loader is started directly with MERGE_AND_DELETE, so old.bin is folded into the live
        // map instead of replacing it.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(ServiceHost.EXTRA + "FILENAME", "old.bin").putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.bin", awaitBroadcast(before, "LOADED").getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        assertTrue(host.run(() -> !host.app.getFileStreamPath("old.bin").exists(), 5000));
        // Both entries are present after the merge: the one from the file and the one already in
        // the live map.
        assertTrue(service.isCached("old") && service.hasItem("new"));
        // After the merge, isNotFound reports old.bin as not found, while ACTIVE is found.
        assertTrue(AudioCacheService.isNotFound(host.app, "old.bin"));
        assertFalse(AudioCacheService.isNotFound(host.app, ACTIVE));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = url("/two.mp3");
        // The autoplay PendingIntent fires a broadcast with action test.AUTOPLAY, so the test can
        // see whether it was sent.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0);
        host.start(cacheIntent("DOWNLOAD", "FROM_URI", uri).putExtra(ServiceHost.EXTRA + "AUTOPLAY", true)
                .putExtra(ServiceHost.EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The switch to another cache file happens before the download can finish, because the
        // worker intents are handed on only inside the following poll.
        service.selectCacheMap("other.bin", false);
        int before = host.broadcasts.size();
        assertEquals(uri, awaitBroadcast(before, "DOWNLOADED").getStringExtra(ServiceHost.EXTRA + "FROM_URI"));
        // The live map, now other.bin, holds no entry for the uri; reading ACTIVE from disk shows
        // the download was recorded there.
        assertFalse(service.hasItem(uri));
        AudioCacheMap recorded = new AudioCacheMap(null);
        recorded.load(host.app, ACTIVE);
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(uri).status);
        // The first broadcast sent through the app context is the autoplay intent.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
