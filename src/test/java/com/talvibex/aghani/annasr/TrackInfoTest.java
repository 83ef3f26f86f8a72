/*
 * Robolectric tests that drive the Audio70191 screen through its menus and check the track-info
 * dialog, the share intents and the ringtone service. setUp builds a fresh activity for each test,
 * and each action is followed by host.settle() before anything is asserted. Track info goes
 * through trackInfo(), which picks the row's menu item, expects a progress dialog and polls the
 * main looper until an AlertDialog replaces it. Live-stream tests run a local HttpServer that
 * answers with statusPage and statusCode, which the test sets, and records each request in
 * requests. tearDown undoes the DataSource naming and stops any server.
 */
package com.talvibex.aghani.annasr;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio70191/playlist_492833_437239_70191";
    private static final String NL = System.lineSeparator();

    private AppHost host;
    private Audio70191 screen;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them
     * between requests; a status of 200 holds unless a test changes it.
     */
    private volatile String statusPage;
    private volatile int statusCode = 200;
    /**
     * Appended to on the server's handler thread and read on the test thread, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // Robolectric names a file descriptor source by the descriptor object; the app opens its
        // own, so assets are told apart by their offset in the APK instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        screen = Robolectric.buildActivity(Audio70191.class).setup().get();
        host.settle();
    }

    @After
    public void tearDown() {
        // Clears the offset-based naming set in setUp so it does not carry into later tests.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTrackInfoShowsItsEmbeddedTitleAfterTheProgressDialog() throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(FOLDER + "/track_02.ogg")) {
            // Registered under the same offset-based name the transform gives the app's own
            // descriptor, so both descriptors of this asset reach this entry; row 1 is the second
            // track, "Track Two".
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded Two");
        }

        Dialog info = trackInfo(1);

        // The dialog title joins the item's title and the embedded title with two line separators.
        assertEquals("Track Two" + NL + NL + "Embedded Two", text(info, R.id.title_text));
        assertEquals("The second track of the playlist.", text(info, R.id.description_text));
        // Hidden views are checked directly, since text() asserts visibility.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteFileTrackInfoShowsTheTitleEmbeddedAtItsUrl() throws Exception {
        String url = "http://127.0.0.1:1/remote.mp3";
        // The metadata is keyed by the URL string with null headers, so it is found only if the
        // app names its source the same way.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, null),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Embedded Remote");
        loadOneTrackPlaylist(AudioItem.Type.REMOTE_FILE, url);

        assertEquals("Remote" + NL + NL + "Embedded Remote", text(trackInfo(0), R.id.title_text));
    }

    @Test
    public void liveStreamInfoShowsTheShoutcastStatusOfTheStreamsServer() throws Exception {
        // Traced by the assertions below: field 1 gives 12 listeners, field 2 gives "online",
        // field 3 a peak of 40, field 4 a max of 500, field 5 gives 9 unique, field 6 gives 128
        // kbps, and all that follows the sixth comma is the title, commas included.
        statusPage = "<html><body>12,1,40,500,9,128,Artist, Song, Part 2</body></html>\n";
        loadOneTrackPlaylist(AudioItem.Type.LIVE_STREAM, startServer() + "/stream");

        Dialog info = trackInfo(0);

        assertEquals("Remote" + NL + NL + "Artist, Song, Part 2", text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(1, requests.size());
        // The status is fetched once, from /7.html at the server root rather than the /stream
        // path, with a User-Agent that begins "Mozilla/5.0".
        assertTrue(requests.get(0), requests.get(0).matches("/7\\.html Mozilla/5\\.0.*"));
    }

    @Test
    public void failedStatusFetchStillShowsTheItemsTitleAndDescription() throws Exception {
        String stream = startServer() + "/stream";
        loadOneTrackPlaylist(AudioItem.Type.LIVE_STREAM, stream);
        // A server error, then a page that is no status line.
        for (int code : new int[]{404, 200}) {
            statusCode = code;
            statusPage = "<html><body>Not here</body></html>";

            Dialog info = trackInfo(0);

            assertEquals("Remote", text(info, R.id.title_text));
            assertEquals("About the remote track.", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
    }

    @Test
    public void shareSendsWhatThePlayerIsPlaying() {
        RoboMenuItem play = new RoboMenuItem(1);
        // Group 14 with item id 1 plays row 1, "Track Two".
        play.setGroupId(14);
        screen.onContextItemSelected(play);
        host.settle();
        assertEquals("Track Two", host.service(AudioService.class).getNowPlayingText());

        // The options-menu share takes its text from the service's now-playing text, prefixed with
        // "Listening to ".
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));

        assertEquals("Listening to Track Two", sentText());
    }

    @Test
    public void shareOfARowSendsThatRowsTrackNotThePlayingOne() {
        RoboMenuItem share = new RoboMenuItem(2);
        // Group 4 is the row's share; no settle is needed, because the send intent is already
        // started when onContextItemSelected returns.
        share.setGroupId(4);
        screen.onContextItemSelected(share);

        assertEquals("Listening to Track Three", sentText());
    }

    @Test
    public void ringtoneServiceMakesACopyOfTheTrackTheDefaultSoundOfItsType() throws Exception {
        List<String> results = new ArrayList<>();
        String prefix = "com.talvibex.aghani.annasr.SetRingtoneService.";
        IntentFilter filter = new IntentFilter(prefix + "RINGTONE_SET");
        filter.addAction(prefix + "ERROR");
        // A broadcast carrying the DEFAULT category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A success carries no error message, so it is recorded as "RINGTONE_SET null".
                results.add(intent.getAction() + " " + intent.getStringExtra(prefix + "ERROR_MESSAGE"));
            }
        }, filter);
        // Robolectric's fake media store refuses _data and "audio/*" as Android 11 does for apps
        // targeting it; this app targets 28, so the resolver takes the insert without a provider.
        ShadowContentResolver.registerProviderInternal("media", null);
        AudioItem item = new AudioItem("Track Two", "track_02.ogg", "", AudioItem.Type.ASSET);

        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(prefix + "AUDIO_ITEM", item)
                .putExtra(prefix + "AUDIO_FOLDER", FOLDER)
                .putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.settle();

        // Exactly one broadcast arrives, and it is the success.
        assertEquals("[" + prefix + "RINGTONE_SET null]", results.toString());
        // A notification-type request puts the copy in the public Notifications folder under the
        // asset's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track_02.ogg");
        try (InputStream asset = host.app.getAssets().open(FOLDER + "/track_02.ogg")) {
            // The buffer is sized by the copy: readFully throws if the asset is shorter, and
            // read() returning -1 shows it is no longer, so the byte comparison covers equal
            // lengths.
            byte[] track = new byte[(int) copy.length()];
            new DataInputStream(asset).readFully(track);
            assertEquals(-1, asset.read());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(copy.getAbsolutePath(), inserts.get(0).getContentValues().getAsString("_data"));
        assertTrue(inserts.get(0).getContentValues().getAsBoolean("is_notification"));
        assertFalse(inserts.get(0).getContentValues().getAsBoolean("is_ringtone"));
        String set = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The default notification sound must be a row under the inserted URI, i.e. that URI plus
        // "/" and an id.
        assertTrue(set, set.startsWith(inserts.get(0).getUri() + "/"));
    }

    /** Puts a one-track playlist into the screen the way the playlist manager hands a loaded one. */
    private void loadOneTrackPlaylist(AudioItem.Type type, String uri) {
        // Each array passed to setTracks holds one entry per track, and the type is given by its
        // enum name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(screen);
        builder.playlistPath = FOLDER;
        builder.activityClassName = Audio70191.class.getName();
        builder.setTracks(new String[]{uri}, new String[]{"Remote"}, new String[]{"About the remote track."},
                new String[]{type.name()});
        // The playlist is set first; the broadcast then makes the screen take it up, and settle
        // lets that finish.
        Audio70191_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.talvibex.aghani.annasr.Audio70191.PlaylistManager.broadcast.PLAYLIST_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();
    }

    /** Picks "Track info" for a row and waits, at most 10 s, for the info dialog that follows. */
    private Dialog trackInfo(int index) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Picking the item makes the progress dialog the latest one again, so a repeated call
        // waits for a new info dialog rather than finding the previous one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass sleeps 10 ms and then idles the main looper so that the work posted back from
        // the background runs; after 10 s the assertion fails the test.
        while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) {
            assertTrue("no track info dialog", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's removeDialog drops the progress dialog without dismissing it as Android
        // does, so it is checked as removed.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path and User-Agent are kept for the request assertions in the live-stream test.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the body must be exactly these bytes.
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String sentText() {
        // Each call takes the next started activity off the queue, so each share test reads
        // exactly one.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Asserting visibility here means a hidden view fails any test that reads its text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
