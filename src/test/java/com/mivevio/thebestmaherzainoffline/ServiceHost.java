package com.mivevio.thebestmaherzainoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric, which creates no service by itself. It does the Android
 * system's part: creates each service with its intent, hands every intent that a service starts
 * to the service it names, idles the loopers so that local broadcasts arrive, and records the
 * broadcasts the app sends. The tests use the same host.
 *
 * Run as the README's start command; system properties: cache.file, playlist.file and uris
 * (comma-separated, none by default).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {
    static final String CACHE = "com.mivevio.thebestmaherzainoffline.AudioCache.";
    static final String EXTRA = "com.mivevio.thebestmaherzainoffline.extra.";
    private static final String[] BROADCASTS = {
            Audio350080_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Audio350080_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
            Audio350080_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio350080_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
            Audio350080_PlaylistManager.BROADCAST_ERROR,
            CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
            CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED", CACHE + "broadcast.ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }
    };
    private boolean print;
    private int startId;

    public ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Stops every service and the recording. LocalBroadcastManager is one instance for the whole
     * test run, so nothing of one test may stay registered with it for the next.
     */
    void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
        services.clear();
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
    }

    /**
     * The named service, created first if it is not running.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return (ServiceController<T>) services.get(name);
    }

    /**
     * Hands the intent to the service it names.
     */
    <T extends Service> T start(Intent intent) {
        ServiceController<T> controller = service(intent);
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /**
     * The binder that the named service gives a client that binds it.
     */
    IBinder bind(Intent intent) {
        return service(intent).get().onBind(intent);
    }

    /**
     * Hands on started intents and idles the loopers until done holds or the time is up.
     */
    boolean run(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The first broadcast of the action from index from on, or null.
     */
    Intent since(int from, String action) {
        for (int i = from; i < broadcasts.size(); i++) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() {
        print = true;
        final String[] uris = System.getProperty("uris", "").split(",");
        start(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
        final AudioCacheService cache = ((LocalBinder<AudioCacheService>) bind(new Intent(app, AudioCacheService.class))).getService();
        cache.selectCacheMap(System.getProperty("cache.file", "audio_cache"), false);
        start(Audio350080_PlaylistManager.createLoadIntent(app, System.getProperty("playlist.file", "playlist")));
        for (String uri : uris) {
            if (uri.length() > 0) {
                app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                        .putExtra(EXTRA + "FROM_URI", uri));
            }
        }
        run(() -> {
            for (String uri : uris) {
                CacheItem item = cache.getItem(uri);
                if (uri.length() > 0 && item.status != CacheItem.Status.ERROR && item.status != CacheItem.Status.CANCELLED
                        && !item.flag) {
                    return false;
                }
            }
            return true;
        }, 60000);
        // lets the save after the last download finish
        run(() -> false, 1000);
        // the system stops the services; the cache service saves its map on the way
        stop();
        run(() -> false, 1000);
    }
}
