/*
 * Requests arrive through onStartCommand on the main thread, are recorded in the shared requests
 * list, and run one at a time on a single-thread executor. The worker removes each finished
 * request and posts stopIfIdle back to the main thread. Each request's cancelled flag is the only
 * signal from the main thread to the worker: it is checked before starting, after every buffer
 * read and after the read loop. The service stops itself only when the list is empty.
 */
package com.privomex.Wisin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread, and reports
 * through local broadcasts (com.privomex.Wisin.FileDownloader.broadcast.*): DOWNLOADING when a
 * request starts, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES when the length is known) while data
 * arrives, then DOWNLOADED (AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (ERROR_MESSAGE). Every
 * broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 *
 * <p>The data goes to TO_PATH + ".part" and is renamed when complete, so a file at TO_PATH is
 * always whole. Without OVERWRITE an existing file at TO_PATH is kept and reported as
 * downloaded. A response whose content type is in UNACCEPTABLE_MIME_TYPES is refused.
 *
 * <p>The CANCEL action (FROM_URI, TIMESTAMP) is handled in onStartCommand, so it reaches a
 * running download at once: every queued or running request for that URI made at or before
 * TIMESTAMP stops, and its partial file is deleted.
 */
public class FileDownloader extends Service {
    /**
     * Fifteen seconds to connect and thirty seconds per blocked read before an IOException ends
     * the download.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * PROGRESS is broadcast at most every 500 ms, plus once at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** One download request, queued or running. */
    private static final class Request {
        final Intent intent;
        final String fromUri;
        final long timestamp;
        /**
         * Volatile, because it is set on the main thread and read by the worker.
         */
        volatile boolean cancelled;

        Request(Intent intent) {
            this.intent = intent;
            this.fromUri = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");
            // A request without TIMESTAMP gets 0, so any cancel with a timestamp of 0 or more
            // matches it.
            this.timestamp = intent.getLongExtra("com.privomex.Wisin.extra.TIMESTAMP", 0);
        }
    }

    /** Thrown inside a download to end it as CANCELLED. */
    private static final class CancelledException extends Exception {
    }

    private final List<Request> requests = new ArrayList<>();
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(lastStartId) does nothing if a newer start command has arrived since then.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs the downloads one at a time, in arrival order.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; requests come only through startService.
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        lastStartId = startId;

        if (intent != null && "com.privomex.Wisin.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.privomex.Wisin.extra.FROM_URI");
            // A cancel without TIMESTAMP uses Long.MAX_VALUE and stops every request for the URI.
            // For example, a request with timestamp 100 survives a cancel with 90 but is stopped
            // by one with 100.
            long timestamp = intent.getLongExtra("com.privomex.Wisin.extra.TIMESTAMP", Long.MAX_VALUE);
            synchronized (requests) {
                for (Request request : requests) {
                    if (request.fromUri != null && request.fromUri.equals(fromUri) && request.timestamp <= timestamp) {
                        request.cancelled = true;
                    }
                }
            }
            // A cancel may be the only start command, so the service stops if nothing is queued.
            stopIfIdle();
        } else if (intent != null) {
            final Request request = new Request(intent);
            synchronized (requests) {
                // The request is recorded before it is queued, so a cancel that arrives before the
                // worker reaches it still finds it.
                requests.add(request);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(request);
                    synchronized (requests) {
                        // It is removed whatever the outcome, after the final broadcast has been
                        // sent.
                        requests.remove(request);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        // A killed service is not restarted with these intents, so queued requests are lost.
        return START_NOT_STICKY;
    }

    /**
     * Stops the service once no request is queued or running. Runs on the main thread, where
     * onStartCommand also runs, so no new request can slip in between.
     */
    private void stopIfIdle() {
        boolean idle;
        synchronized (requests) {
            idle = requests.isEmpty();
        }
        if (idle) stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        synchronized (requests) {
            // Running and queued requests are flagged; shutdown still lets queued tasks run, and
            // they end at once with CANCELLED.
            for (Request request : requests) request.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private Intent createBroadcast(Request request, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privomex.Wisin.extra.FROM_URI", request.fromUri);
        broadcast.putExtra("com.privomex.Wisin.extra.TO_PATH", request.intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH"));
        broadcast.putExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME", request.intent.getStringExtra("com.privomex.Wisin.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void sendProgress(Request request, long progressBytes, long totalBytes) {
        Intent broadcast = createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.PROGRESS");
        broadcast.putExtra("com.privomex.Wisin.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES is left out when the length is unknown (-1).
        if (totalBytes >= 0) broadcast.putExtra("com.privomex.Wisin.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the worker thread.
     */
    private void download(Request request) {
        Intent intent = request.intent;
        String toPath = intent.getStringExtra("com.privomex.Wisin.extra.TO_PATH");
        File target = new File(toPath);
        File partial = new File(toPath + ".part");

        // A request cancelled while queued reports only CANCELLED, never DOWNLOADING.
        if (request.cancelled) {
            broadcastManager.sendBroadcast(createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.CANCELLED"));
            return;
        }

        broadcastManager.sendBroadcast(createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            // If the target exists and OVERWRITE is not set, the whole block is skipped and the
            // file is reported as DOWNLOADED.
            if (!target.exists() || intent.getBooleanExtra("com.privomex.Wisin.extra.OVERWRITE", false)) {
                connection = (HttpURLConnection) new URL(request.fromUri).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                String accept = intent.getStringExtra("com.privomex.Wisin.extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

                int code = connection.getResponseCode();
                // Any status other than 200 becomes an ERROR broadcast with the code and message.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }

                String contentType = connection.getContentType();
                if (contentType != null) {
                    // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", and the list entries are lowercased too.
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.privomex.Wisin.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null) {
                        for (String type : unacceptable) {
                            if (mimeType.equals(type.toLowerCase(Locale.US))) {
                                throw new IOException("Unacceptable content type " + mimeType);
                            }
                        }
                    }
                }

                // -1 when the server sends no length.
                long total = connection.getContentLength();
                long received = 0;
                long lastProgressMillis = 0;

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read, so a read that is blocked only notices a cancel
                        // when it returns or times out.
                        if (request.cancelled) throw new CancelledException();
                        out.write(buffer, 0, count);
                        received += count;

                        long now = System.currentTimeMillis();
                        // lastProgressMillis starts at 0, so the first chunk always sends
                        // PROGRESS.
                        if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressMillis = now;
                            sendProgress(request, received, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }

                if (request.cancelled) throw new CancelledException();
                // With a known length, a short body fails; for example, 900 of 1000 bytes is an
                // error and the part file is deleted.
                if (total >= 0 && received != total) {
                    throw new IOException("Received " + received + " of " + total + " bytes");
                }
                // A final PROGRESS reports the complete count, which the throttling may have
                // skipped.
                sendProgress(request, received, total);

                // The old file is removed only after the new data is complete in the part file.
                if (target.exists() && !target.delete()) throw new IOException("Cannot replace " + toPath);
                if (!partial.renameTo(target)) throw new IOException("Cannot write " + toPath);
            }

            Intent broadcast = createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.DOWNLOADED");
            broadcast.putExtra("com.privomex.Wisin.extra.AUTOPLAY", intent.getBooleanExtra("com.privomex.Wisin.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) broadcast.putExtra("com.privomex.Wisin.extra.AUTOPLAY_INTENT", autoplayIntent);
            broadcastManager.sendBroadcast(broadcast);
        } catch (CancelledException e) {
            // The part file is deleted on every cancel or failure, so no partial data is left
            // behind.
            partial.delete();
            broadcastManager.sendBroadcast(createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.CANCELLED"));
        } catch (IOException e) {
            partial.delete();
            // A cancel that came while a read was blocked ends as CANCELLED, not as an error.
            if (request.cancelled) {
                broadcastManager.sendBroadcast(createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.CANCELLED"));
            } else {
                Intent broadcast = createBroadcast(request, "com.privomex.Wisin.FileDownloader.broadcast.ERROR");
                String message = e.getMessage();
                broadcast.putExtra("com.privomex.Wisin.extra.ERROR_MESSAGE", (message != null) ? message : e.toString());
                broadcastManager.sendBroadcast(broadcast);
            }
        } finally {
            // disconnect runs on every path, including cancel and error.
            if (connection != null) connection.disconnect();
        }
    }
}
