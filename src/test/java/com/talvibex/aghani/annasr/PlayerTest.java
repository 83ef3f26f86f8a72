/*
 * Drives the playback screen and AudioService through a fresh AppHost for each test. open()
 * launches the screen, which starts Track One of its three-track list, and the click and endTrack
 * helpers settle the host before any check runs. Time passes only when a test idles the main
 * looper, so positions, blink phases and track ends all come from those explicit waits, measured
 * against the 120-second length the host gives every source.
 */
package com.talvibex.aghani.annasr;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own host and screen from open(), and service is the single AudioService
 * instance that host created.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private AppHost host;
    private Audio70191 screen;
    private AudioService service;

    /** The screen opens and, on a fresh launch, plays its first track. */
    @Before
    public void open() {
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio70191.class).setup().get();
        host.settle();
        service = host.service(AudioService.class);
        assertEquals("Track One", service.getCurrentItem().title);
    }

    private void click(int id) {
        // Settling after the click lets the service handle any start the screen sent before the
        // test checks anything.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void endTrack() {
        // Moving the main clock on by one full track length, 120,000 ms, lets the player reach the
        // end, and settle then runs whatever the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        host.settle();
    }

    @Test
    public void tappingARowPlaysIt() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Position 1 is the second row, Track Two, and its view holder exists only because setup
        // laid out the list.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals("Track Two", text(R.id.track_title));
        // The total comes from the player: 120,000 ms is formatted as "2:00".
        assertEquals("2:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void aFreshScreenWithADirectlyBuiltListLeavesTheTrackThatPlays() throws Exception {
        // Moving to Track Two first shows that a second screen leaves the current track alone
        // instead of restarting Track One.
        click(R.id.next);
        // A files folder that is no folder: the new screen builds its list directly.
        File files = screen.getFilesDir();
        // Emptying the files dir and then replacing it with a plain file makes every read of the
        // saved playlist fail.
        for (File file : files.listFiles()) {
            file.delete();
        }
        // Both steps must succeed, or the files dir would still be a folder.
        assertTrue(files.delete() && files.createNewFile());
        // Only the launch matters here, so the activity object is not kept.
        Robolectric.buildActivity(Audio70191.class).setup();
        host.settle();

        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSameTrack() {
        // Five seconds of play before the pause give a position to compare against after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The time text blinks every 500 ms: it is hidden after the first 500 ms and shown again
        // after the next 500 ms.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Track One", service.getCurrentItem().title);
        // A position of at least 5000 ms shows that play resumed where it paused instead of
        // starting again from 0.
        assertTrue("resumed, not restarted", service.getCurrentPosition() >= 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("blinking stopped", shown(R.id.time_current));
    }

    @Test
    public void stopButtonAndMenuStopPlaybackAndClearTheControls() {
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Stopping clears the title and sets the time back to "0:00".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue("notification removed", shadowOf(service).isForegroundStopped());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // The options menu item with the same R.id.stop id must stop playback too, and because it
        // bypasses click(), settle is called here by hand.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void nextAndPreviousMoveTheServiceForThePlayingListAndTheLocalPositionOtherwise() {
        click(R.id.next);
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", service.getCurrentItem().title);

        // An empty playlist with a different id is given to the service, so the screen's own list
        // is no longer the one playing.
        Playlist other = new Playlist.PlaylistExpander("another playlist", "Other").build();
        service.setPlaylist(other);
        Playlist mine = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        // With another list playing, next only moves the screen's own index, to 1, and leaves the
        // service on Track One.
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertEquals("Track One", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        // fromUser set to true marks a drag, which seeks, and 60,000 ms is shown as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle();

        assertTrue(service.getCurrentPosition() >= 60000);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatMode() {
        // The three clicks in this test step the mode through ONE_TRACK, ALL_TRACKS and then OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        endTrack();
        assertEquals("repeat one replays the track", "Track One", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Under ONE_TRACK a manual next still moves on, and prev returns to Track One for the next
        // part.
        click(R.id.next);
        assertEquals("but next moves on", "Track Two", service.getCurrentItem().title);
        click(R.id.prev);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Under ALL_TRACKS, starting from Track One, the first end plays Track Two, and the next
        // two ends play Track Three and then wrap round to Track One.
        endTrack();
        assertEquals("Track Two", service.getCurrentItem().title);
        endTrack();
        endTrack();
        assertEquals("repeat all wraps to the first", "Track One", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // Two nexts from Track One reach the last track, Track Three.
        click(R.id.next);
        click(R.id.next);
        assertEquals("Track Three", service.getCurrentItem().title);
        endTrack();
        // Under OFF, the end of the last track stops playback instead of wrapping.
        assertEquals("repeat off stops after the last", AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrder() {
        // Turning shuffle on builds a shuffle order that holds each of the three indices once.
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(3, playlist.shuffleOrder.size());
        assertTrue(playlist.shuffleOrder.containsAll(java.util.Arrays.asList(0, 1, 2)));

        // at is the current track's place in the shuffle order, and next must play the track at
        // place at + 1.
        int at = playlist.shuffleOrder.indexOf(playlist.getCurrentIndex());
        click(R.id.next);
        // The last place, 2, has no successor, which is the case the else branch checks.
        if (at < 2) {
            assertEquals(playlist.items.get(playlist.shuffleOrder.get(at + 1)), service.getCurrentItem());
        } else {
            assertEquals("the last in order does not wrap with repeat off", "Track One", service.getCurrentItem().title);
        }
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        // Null media info means no source can be prepared, so the next track fails at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        click(R.id.next);

        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Track Two"));
    }

    @Test
    public void aTrackThatFailsWhilePlayingIsTriedTwiceMoreThenShowsTheError() {
        int[] tries = {0};
        // Each prepare counts as one try and schedules an error one second into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            tries[0]++;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        click(R.id.next);
        // Twelve seconds cover three tries that each fail 1 s in, with room left for any waits the
        // service makes between tries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        host.settle();

        // Three prepares in all, the first play and two retries, before playback stops and the
        // error is shown.
        assertEquals(3, tries[0]);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(text(R.id.track_title), text(R.id.track_title).startsWith("Unable to play Track Two"));
    }

    @Test
    public void theNotificationOpensTheScreenWithoutRestartingPlayback() throws Exception {
        // After 5 s of play, the foreground notification carries the track title and a content
        // intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track One", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content intent targets the screen and sets fromNotification to true.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio70191.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Launched with that intent, the new screen shows the playing track, and the position
        // still being past 5 s shows the launch did not restart playback.
        Audio70191 reopened = Robolectric.buildActivity(Audio70191.class, open).setup().get();
        host.settle();
        assertEquals("Track One", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
        assertTrue("still playing where it was", service.getCurrentPosition() >= 5000);
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItThenPlays() throws Exception {
        String id = service.getPlaylist().id;
        // Clearing the service's playlist forces the PLAY start to load a playlist before it can
        // play anything.
        service.setPlaylist(null);
        // PLAY asks for row 2 of playlist id and carries a PendingIntent that starts the playlist
        // manager's load of Audio70191_playlist.json.
        Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra("com.talvibex.aghani.annasr.extra.TRACK_INDEX", 2)
                .putExtra("com.talvibex.aghani.annasr.extra.PLAYLIST_ID", id)
                .putExtra("com.talvibex.aghani.annasr.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(screen, 1,
                        Audio70191_PlaylistManager.createLoadIntent(screen, "Audio70191_playlist.json"), 0));
        // settle delivers the PLAY start, then the load the service sends through the pending
        // intent, and runs both to completion.
        screen.startService(play);
        host.settle();

        assertNotEquals(null, service.getPlaylist());
        assertEquals(id, service.getPlaylist().id);
        // Row 2 is the third track, so loading the list and then playing lands on Track Three.
        assertEquals("Track Three", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }
}
