/*
 * Drives the playlist manager service, the player service and the screen under Robolectric, and
 * checks what each start, refresh, load, save, cancel and expand does. The checks read the
 * broadcasts the manager sends, the status it stores and the Playlist objects the screen and
 * player hold. setUp registers a recorder on the local broadcast manager before anything runs, so
 * events keeps every manager broadcast of a test in order. Helpers send explicit intents naming
 * the playlist file and then settle the host, so each check sees the work done and the broadcasts
 * delivered. The last tests call Playlist's next, previous, shuffle and isSameAs directly on lists
 * built from the track resource arrays.
 */
package com.talvibex.aghani.annasr;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.talvibex.aghani.annasr.Audio70191_PlaylistManager.*;
import static com.talvibex.aghani.annasr.AudioService.PlayerState.Playing;
import static com.talvibex.aghani.annasr.Playlist.AdvanceReason.MANUAL;
import static com.talvibex.aghani.annasr.Playlist.AdvanceReason.TRACK_ENDED;
import static com.talvibex.aghani.annasr.Playlist.RepeatMode.ALL_TRACKS;
import static com.talvibex.aghani.annasr.Playlist.ShuffleMode.SHUFFLE;
import static com.talvibex.aghani.annasr.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every manager intent passes this name as EXTRA_FILENAME, and setFileTimestamp rewrites the
     * file of this name in the app's files directory.
     */
    private static final String FILE = "Audio70191_playlist.json";
    /**
     * The folder an expanded playlist is expected to carry; tracks(FOLDER) gives the expand test a
     * source list with it.
     */
    private static final String FOLDER = "Audio70191/playlist_492833_437239_70191";
    /**
     * One hour in milliseconds, the unit of both EXTRA_MAX_AGE_MILLISECS and the saved timestamp;
     * for example, 25 * HOUR puts a file past a day old.
     */
    private static final long HOUR = 3_600_000L;

    private AppHost host;
    /** The manager's broadcasts: the action's last word and any status they carry. */
    private final List<String> events = new ArrayList<>();
    /**
     * Controllers opened by start(), oldest first: close() removes the one at index 0, and
     * tearDown finishes whatever is left.
     */
    private final List<ActivityController<Audio70191>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            // The greedy ".*\\." drops everything up to the last dot, so an action ending in
            // ".PLAYLIST_NOT_LOADED" that carries status NOT_FOUND is recorded as
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            events.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category it carries is listed in the filter, so
        // the DEFAULT category here lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {NOTIFY_PLAYLIST_LOADED, NOTIFY_PLAYLIST_NOT_LOADED,
                NOTIFY_PLAYLIST_EXPANDED, NOTIFY_PLAYLIST_SAVED, NOTIFY_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio70191> screen : screens) {
            // Each screen goes through the lifecycle in the order Android would use, so the
            // screen's pause and stop code runs before destroy.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndPlaysItFromItsFolder() {
        Audio70191 screen = start();

        // With no saved file, the first start reports NOT_FOUND, builds the list from the
        // resources and saves it. readStatus then returns SAVED, the last status stored.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(SAVED, readStatus(host.app));
        AudioService player = host.service(AudioService.class);
        Playlist playing = player.getPlaylist();
        // assertSame shows the adapter holds the very Playlist object the player plays, not an
        // equal copy.
        assertSame(shown(screen), playing);
        assertEquals(3, playing.size());
        assertEquals(FOLDER, playing.folder);
        assertEquals(Audio70191.class.getName(), playing.activityClassName);
        assertEquals(0, playing.getCurrentIndex());
        assertEquals(Playing, player.getPlayerState());
    }

    @Test
    public void secondStartLoadsTheSavedFileWithoutExpanding() {
        Playlist first = shown(start());
        Playlist shown = shown(restart());

        // close() inside restart() clears the first start's events, so only the second start's
        // events remain: a load from the file, then another save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        // The second start reads the list back from the file, so it is a new object even though
        // its size, folder and screen class match the first.
        assertNotSame(first, shown);
        assertEquals(3, shown.size());
        assertEquals(FOLDER, shown.folder);
        assertEquals(Audio70191.class.getName(), shown.activityClassName);
    }

    @Test
    public void startWithAFileOlderThanADayExpandsAgain() throws Exception {
        start();
        close();
        // A timestamp 25 hours back is more than a day old, so the next start must report STALE
        // and expand again, not use the file.
        setFileTimestamp(System.currentTimeMillis() - 25 * HOUR);

        start();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheMenuItemAndKeepsTheTrackPlaying() {
        Audio70191 screen = start();
        Playlist before = shown(screen);
        events.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows its action view while the expansion is still queued; settling the
        // host runs the work and collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        AudioService player = host.service(AudioService.class);
        assertNotSame(before, shown(screen));
        assertSame(shown(screen), player.getPlaylist());
        // The player is handed the new list at index 0 and keeps playing; the screen and the
        // player still share one object.
        assertEquals(0, shown(screen).getCurrentIndex());
        assertEquals(Playing, player.getPlayerState());
    }

    @Test
    public void shuffleAndRepeatChosenInTheMenuSurviveARestart() {
        Audio70191 screen = start();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        screen = restart();

        Playlist shown = shown(screen);
        // The modes picked in the menu are written with the playlist, so they come back when the
        // restarted screen loads the file.
        assertEquals(SHUFFLE, shown.shuffleMode);
        assertEquals(ALL_TRACKS, shown.repeatMode);
        assertSame(shown, host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void expandHandsThePlayerTheNewListWithTheFolderAndScreenOfItsSource() {
        AudioService player = host.service(AudioService.class);
        // The player holds an older list with the same folder at index 2, which the expansion is
        // expected to carry over.
        Playlist old = tracks(FOLDER);
        old.setCurrentIndex(2);
        player.setPlaylist(old);
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(host.app);
        source.playlistPath = FOLDER;
        source.activityClassName = Audio70191.class.getName();
        // The manager's current playlist is the one built from source, which holds the folder and
        // screen class but no tracks yet. ACTION_EXPAND fills it from the four resource arrays
        // named in the intent.
        setCurrentPlaylist(source.build());

        send(managerIntent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio70191_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio70191_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio70191_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio70191_track_types));

        assertEquals(EXPANDED, readStatus(host.app));
        // Only the expansion is broadcast here: unlike a screen start, this sequence has no save,
        // and the stored status stays EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
        Playlist playing = player.getPlaylist();
        assertSame(getCurrentPlaylist(), playing);
        assertEquals(FOLDER, playing.folder);
        assertEquals(Audio70191.class.getName(), playing.activityClassName);
        assertEquals(2, playing.getCurrentIndex());
    }

    @Test
    public void cancelStopsALoadWaitingInTheQueue() throws Exception {
        save(tracks("list"));
        events.clear();
        Audio70191_PlaylistManager manager = host.service(Audio70191_PlaylistManager.class);
        // Reflection reaches IntentService's private worker looper so the test can pause it. Both
        // commands then wait in the queue before either runs.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ShadowLooper worker = shadowOf((Looper) looper.get(manager));
        worker.pause();

        // onStartCommand is called directly with start ids 1 and 2, which queues work without
        // settling the host. The cancel therefore arrives while the load is still pending.
        manager.onStartCommand(managerIntent(ACTION_LOAD), 0, 1);
        manager.onStartCommand(managerIntent(ACTION_CANCEL), 0, 2);
        worker.idle();
        // The worker runs both commands first; idling the main looper then delivers the
        // broadcasts. The test expects the load to end only with the CANCELLED_LOADING error and
        // the service to stop itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CANCELLED_LOADING, readStatus(host.app));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
        assertTrue(shadowOf(manager).isStoppedBySelf());
    }

    @Test
    public void loadTakesOnlyAFileWrittenWithinMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        // Traced: no file gives NOT_FOUND; a file 30 minutes old under a one-hour max age gives
        // FRESH; two hours old gives STALE; a max age of 0 accepts the two-hour file; and a
        // timestamp an hour in the future counts as STALE, not FRESH.
        assertEquals(NOT_FOUND, load(HOUR));
        save(tracks("list"));
        setFileTimestamp(now - HOUR / 2);
        assertEquals(FRESH, load(HOUR));
        setFileTimestamp(now - 2 * HOUR);
        assertEquals(STALE, load(HOUR));
        assertEquals(FRESH, load(0));
        setFileTimestamp(now + HOUR);
        assertEquals(STALE, load(HOUR));

        // A successful load broadcasts PLAYLIST_LOADED with no status, so FRESH appears only in
        // readStatus, never in events.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), events);
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrapOnlyUnderAllTracks() {
        for (Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
            Playlist list = tracks("list");
            list.shuffleMode = mode;
            // Both modes get the same shuffleOrder of 2, 0, 1, but only SHUFFLE is expected to
            // follow it; any other mode walks 0, 1, 2.
            int[] order = mode == SHUFFLE ? new int[] {2, 0, 1} : new int[] {0, 1, 2};
            list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
            for (int i = 0; i < 3; i++) {
                // The first next lands on order[0], so a freshly built list starts before its
                // first track in play order.
                assertTrue(list.next(MANUAL));
                assertEquals(mode.name(), order[i], list.getCurrentIndex());
            }
            // Without repeat, next at the end of the order returns false and stays put, and
            // previous at the start returns false.
            assertFalse(list.next(TRACK_ENDED));
            assertEquals(mode.name(), order[2], list.getCurrentIndex());
            list.setCurrentIndex(order[0]);
            assertFalse(list.previous());

            list.repeatMode = ALL_TRACKS;
            // Under ALL_TRACKS both ends wrap. Under SHUFFLE, previous from 2 goes to 1, and next
            // from 1 goes back to 2.
            assertTrue(list.previous());
            assertEquals(mode.name(), order[2], list.getCurrentIndex());
            assertTrue(list.next(TRACK_ENDED));
            assertEquals(mode.name(), order[0], list.getCurrentIndex());
        }
    }

    @Test
    public void shuffleMakesARandomOrderOfAllTracks() {
        Playlist list = tracks("list");
        Set<List<Integer>> orders = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            list.shuffle();
            List<Integer> sorted = new ArrayList<>(list.shuffleOrder);
            Collections.sort(sorted);
            // Whatever the order, it must be a permutation: sorted, it is exactly 0, 1, 2, with no
            // track lost or repeated.
            assertEquals(Arrays.asList(0, 1, 2), sorted);
            orders.add(list.shuffleOrder);
        }
        // A uniform shuffle of three tracks has six orders, so getting one order 30 times running
        // has a chance of 6^-29.
        assertTrue(orders.size() > 1);
    }

    @Test
    public void playlistsAreTheSameByIdAlone() {
        Playlist list = tracks("list");
        Playlist other = tracks("list");
        other.items.remove(0);
        // isSameAs looks at the id alone: a list missing a track still matches, another id does
        // not, null does not, and two lists with null ids do not match each other.
        assertTrue(list.isSameAs(other));
        assertFalse(list.isSameAs(tracks("other")));
        assertFalse(list.isSameAs(null));
        assertFalse(tracks(null).isSameAs(tracks(null)));
    }

    private Audio70191 start() {
        // setup() takes the activity through create, start and resume. settle() then lets the
        // services it started finish and broadcast.
        ActivityController<Audio70191> screen = Robolectric.buildActivity(Audio70191.class).setup();
        screens.add(screen);
        host.settle();
        return screen.get();
    }

    /** Closes the open screen; only the events after it are kept. */
    private void close() {
        screens.remove(0).pause().stop().destroy();
        host.settle();
        events.clear();
    }

    private Audio70191 restart() {
        close();
        return start();
    }

    private static Playlist shown(Audio70191 screen) {
        // The playlist field of the recycler's adapter, which is the object the screen shows.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private Playlist tracks(String id) {
        Resources res = host.app.getResources();
        // Builds a list with the given id straight from the four track resource arrays, without
        // the manager, so the Playlist methods can be tested alone.
        return new Playlist.PlaylistExpander(id, "Tracks").expand(res.getStringArray(R.array.Audio70191_track_files),
                res.getStringArray(R.array.Audio70191_track_titles),
                res.getStringArray(R.array.Audio70191_track_descriptions),
                res.getStringArray(R.array.Audio70191_track_types)).toPlaylist();
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager class, always naming FILE.
        return new Intent(action, null, host.app, Audio70191_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    private void send(Intent intent) {
        // The service only runs when the host settles, so send returns after the command has been
        // handled.
        host.app.startService(intent);
        host.settle();
    }

    private void save(Playlist playlist) {
        // ACTION_SAVE writes the manager's current playlist, so it must be set first.
        setCurrentPlaylist(playlist);
        send(managerIntent(ACTION_SAVE));
    }

    private PlaylistStatus load(long maxAge) {
        send(managerIntent(ACTION_LOAD).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
        // Returns the status the load stored, which tells FRESH from STALE and NOT_FOUND.
        return readStatus(host.app);
    }

    private void setFileTimestamp(long timestamp) throws Exception {
        // Only the saved JSON's "timestamp" key changes, the value the age checks read. A file
        // must already be saved, or readAllBytes throws.
        Path file = host.app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        Files.write(file, json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }
}
