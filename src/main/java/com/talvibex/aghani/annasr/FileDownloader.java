/*
 * Runs HTTP downloads on the IntentService's single worker thread, one queued intent at a time,
 * and reports each stage as a local broadcast carrying the request's extras. Cancels take a
 * shortcut: onStartCommand records their time on the main thread before they queue, so a download
 * that is running or waiting sees them through isCancelled. The worker checks that map before
 * connecting, after every buffer read and after the streams close. A cancelled or failed download
 * deletes its target file.
 */
package com.talvibex.aghani.annasr;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL with FROM_URI and
 * TIMESTAMP stops that uri's downloads requested before it, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.talvibex.aghani.annasr.FileDownloader.";
    private static final String EXTRA = "com.talvibex.aghani.annasr.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /** The latest cancel time per uri, set on the main thread and read by the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here because the worker may be busy with the download it targets.
        // The intent is still passed on to the queue, where onHandleIntent ignores it.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // Without TIMESTAMP the cancel takes the current time, so it covers every request
                // for that uri stamped up to now. A later cancel for the same uri replaces the
                // earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its uri stops it.
        // Example: a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1001.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target is kept unless OVERWRITE is set, and in that case no connection is
        // opened.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, target.getName() + " exists already");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only 200–299: 204/100 is 2 and passes, while 301/100 is 3 and
            // becomes an IOException that the catch reports as ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, with parameters stripped and lower-cased:
            // "Text/HTML; charset=utf-8" is checked as "text/html". The list entries therefore
            // have to be lower-case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            broadcast("DOWNLOADING", request);
            // The length is -1 when the server sends none, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The check comes before the write, so the buffer read when a cancel lands is
                    // dropped. The break closes both streams before the check after the loop.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after that
                    // there is at most one PROGRESS per 500 ms. No PROGRESS follows the last
                    // chunk, so DOWNLOADED is the final report.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        // A copy of the request carries the byte counts, so the request itself
                        // never gains progress extras.
                        broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // The check is repeated here because the loop may have ended by break, or a cancel may
            // have come after the last read. Either way the partial file is removed and DOWNLOADED
            // is not sent.
            if (isCancelled(request)) {
                target.delete();
                broadcast("CANCELLED", request);
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            // Runtime errors while connecting or reading are reported like I/O failures. In both
            // cases the target is deleted, including one that existed before and was being
            // overwritten.
            target.delete();
            broadcastError(request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String reason) {
        // The user-facing message is the error_downloading string resource, filled with the uri
        // and the reason.
        broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_downloading, request.getStringExtra(EXTRA + "FROM_URI"), reason)));
    }

    /** FileDownloader.broadcast.result with the request's extras, FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME among them. */
    private void broadcast(String result, Intent request) {
        // The action is the prefix, "broadcast." and the result, e.g. ...broadcast.PROGRESS. Every
        // category on an intent must be in a receiver's filter, so filters have to list
        // CATEGORY_DEFAULT.
        Intent reply = new Intent(PREFIX + "broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the intent passed in, including PROGRESS_BYTES or ERROR_MESSAGE
        // when it is one of the enriched copies.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
