package com.mivevio.thebestmaherzainoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Background service that downloads FROM_URI to TO_PATH over HTTP. It replies with local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR
 * with ERROR_MESSAGE, or CANCELLED when the service is destroyed during the download.
 */
public class FileDownloader extends IntentService {
    static final String BROADCAST_DOWNLOADING = "com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.mivevio.thebestmaherzainoffline.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.mivevio.thebestmaherzainoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivevio.thebestmaherzainoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivevio.thebestmaherzainoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivevio.thebestmaherzainoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivevio.thebestmaherzainoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivevio.thebestmaherzainoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivevio.thebestmaherzainoffline.extra.ERROR_MESSAGE";
    // The least time between two PROGRESS replies, so that the notification is not flooded.
    private static final long PROGRESS_INTERVAL_MILLISECS = 250;

    /**
     * Set on the main thread by onDestroy() while onHandleIntent() runs on the worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        reply(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            if (code < 200 || code > 299) {
                replyError(intent, "HTTP " + code);
            } else if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim())) {
                replyError(intent, "Unacceptable content type " + contentType);
            } else {
                final long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                long progressTime = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                    final byte[] buffer = new byte[8192];
                    for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
                            progressTime = System.currentTimeMillis();
                            send(newReply(intent, BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                                    .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
                        }
                    }
                }
                if (cancelled) {
                    // the partial file is of no use
                    new File(toPath).delete();
                    reply(intent, BROADCAST_CANCELLED);
                } else {
                    reply(intent, BROADCAST_DOWNLOADED);
                }
            }
        } catch (IOException e) {
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent newReply(Intent request, String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void reply(Intent request, String action) {
        send(newReply(request, action));
    }

    private void replyError(Intent request, String message) {
        send(newReply(request, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }
}
