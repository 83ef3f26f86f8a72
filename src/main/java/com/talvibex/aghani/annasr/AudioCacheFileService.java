/*
 * Base for the IntentServices that load, save and update the cache's JSON files. onStartCommand
 * sees every intent first on the main thread, so a CANCEL marks the instance cancelled before
 * already queued work runs. onHandleIntent then drops the CANCEL itself, answers every later
 * request with CANCELLED, and passes other requests to the subclass's handle. Subclasses read and
 * write whole files with readCacheFile and writeCacheFile and answer through reply.
 */
package com.talvibex.aghani.annasr;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the cache's file services share: one request at a time on the worker thread, a CANCEL
 * action handled at once on the main thread, the foreground notification for a request made with
 * startForegroundService, and replies as local broadcasts echoing the request's extras.
 */
abstract class AudioCacheFileService extends IntentService {
    private final String prefix;
    /** Once set, every later request to this instance replies CANCELLED. */
    volatile boolean cancelled;

    /** prefix: e.g. "com.talvibex.aghani.annasr.AudioCacheSaver" for its actions and broadcasts. */
    AudioCacheFileService(String prefix) {
        super(prefix);
        this.prefix = prefix;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked here rather than in onHandleIntent, because requests queued earlier would
        // otherwise all run before the CANCEL reached the worker thread.
        if (intent != null && (prefix + ".action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
        }
        // AudioCacheService made the "audio_cache" channel before starting this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo, a service started with startForegroundService must call startForeground
            // shortly after starting. Calling it on every start keeps that rule for each request.
            startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
        // The parent queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null || (prefix + ".action.CANCEL").equals(intent.getAction())) {
            return;
        }
        if (cancelled) {
            reply("CANCELLED", intent);
            return;
        }
        handle(intent);
    }

    abstract void handle(Intent intent);

    /** Broadcasts prefix.broadcast.result with the request's extras. */
    void reply(String result, Intent request) {
        Intent reply = new Intent(prefix + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all extras lets the receiver match the reply to its request, for example by
        // FILENAME or KEY.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The cache file of that name in the app's private files. */
    AudioCacheMap readCacheFile(String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Collects the whole file before decoding, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }

    void writeCacheFile(String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE truncates an existing file, so the map's JSON replaces the previous content
        // entirely.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }
}
