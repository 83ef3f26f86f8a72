/*
 * Test fixture made once per test. Its constructor clears the process-wide state, it keeps one
 * created service for each service class, and settle() drives the loopers and the queued service
 * starts until nothing is left to run. Tests call settle() after every action that posts work or
 * starts a service. Calling shutDown() and then making a new AppHost acts as a process restart in
 * which only the files survive.
 */
package com.talvibex.aghani.annasr;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: binds the screen to the real services,
 * delivers every started service intent (pending intents included) to its service's
 * onStartCommand, runs the IntentServices' worker loopers and destroys them once they stop
 * themselves, runs AsyncTasks on the main looper, and gives the media player a track length for
 * every source.
 */
final class AppHost {
    /**
     * Every source the media player opens reports this length, 120,000 ms, which the tests read
     * back as the seek bar maximum and as the total "2:00".
     */
    static final int TRACK_MILLIS = 120_000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controllers are keyed by service class name, so each class has at most one live
     * instance. An IntentService removed after stopping itself is created again on its next start.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every delivered start, so each onStartCommand call gets a new id.
     */
    private int startId;

    AppHost() {
        // A new process: the app's statics outlive a Robolectric test, so they start afresh here.
        try {
            // Clearing the singleton field makes the next getInstance build a new manager, with no
            // receivers left over from an earlier test.
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            // AudioCacheService's static cacheMaps is cleared in the same way, so no cache state
            // carries over into this test.
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio70191_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks run their background work on the main looper, so settle() sees them through.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Returning media info for every source means that any path or URL prepares, with a length
        // of TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binding with each of these actions reaches the single instance that service() creates
        // here, the same instance that started intents are delivered to.
        bindable("com.talvibex.aghani.annasr.AudioCache.action.START", AudioCacheService.class);
        bindable("com.talvibex.aghani.annasr.audio.action.START", AudioService.class);
        bindable("com.talvibex.aghani.annasr.audio.action.PLAY", AudioService.class);
    }

    private void bindable(String action, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(action, null, app, serviceClass);
        // The binder comes from onBind of the instance that service() returns, so the screen and
        // the test work with one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // create() runs onCreate once, and the instance is then reused until shutDown or a
            // self-stop removes it.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Saves the screen's playlist file, as the manager would, holding these tracks. */
    void savePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        // The playlist path and the activity class tie the saved playlist to the Audio70191 screen
        // that the tests launch.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio70191/playlist_492833_437239_70191", "Aghani Annasr");
        expander.playlistPath = "Audio70191/playlist_492833_437239_70191";
        expander.activityClassName = Audio70191.class.getName();
        Playlist playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file with that name.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio70191_playlist.json", 0))) {
            new Playlist.PlaylistStorage(playlist).write(out);
        }
    }

    /** The process ends: every service the host runs is destroyed. */
    void shutDown() {
        // Each service's onDestroy runs, and clearing the map means that a later service() call
        // creates fresh instances.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /**
     * Runs the app until nothing is left to do: the main looper, then every started service intent
     * to its service's onStartCommand (on the main thread, as Android does, while workers are
     * busy), then the IntentServices' worker loopers, again and again.
     */
    void settle() {
        // Each round runs the main looper, then every queued start, then the worker loopers. Work
        // that keeps queuing new starts for 1000 rounds fails the test instead of hanging it.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // The loop ends only in a round where the main looper ran and no start was waiting
            // afterwards.
            if (intent == null) {
                return;
            }
            try {
                for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                    // The service class is found from the intent's component, and intents are
                    // delivered in the order they were queued, each with the next start id.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                }
                // IntentService keeps its worker looper in this private field, and idling that
                // looper runs onHandleIntent for the queued intents on the spot.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                // A copy of the values is iterated because services that stopped themselves are
                // removed from the map inside the loop.
                for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                    Service service = controller.get();
                    if (service instanceof IntentService) {
                        shadowOf((Looper) looper.get(service)).idle();
                        // A service that stopped itself is destroyed and dropped from the map, so
                        // the next start for that class creates a new instance.
                        if (shadowOf(service).isStoppedBySelf()) {
                            services.remove(service.getClass().getName()).destroy();
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("The app never settled");
    }
}
