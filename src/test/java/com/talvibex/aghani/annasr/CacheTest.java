/*
 * Each test starts a loopback HTTP server with three paths (a whole song, a song that stalls
 * partway through, and an HTML page), makes a fresh AppHost, and opens the screen over a saved
 * two-track playlist. Actions go through the screen's context menu by group id, and host.settle()
 * runs the service work they start. Only then are the cache record, the downloaded file and the
 * saved audio_cache.dat checked.
 */
package com.talvibex.aghani.annasr;

import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download cache, against an HTTP server of the test's own on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 50,000 bytes, filled by serve() with 0, 1, …, 255, 0, …, so that a byte-exact copy can be
     * told apart from a truncated or zero-filled one.
     */
    private static final byte[] SONG = new byte[50_000];

    private HttpServer server;
    private AppHost host;
    private Audio70191 screen;
    private AudioCacheService cache;
    private String songUri;

    @Before
    public void serve() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which songUri reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> respond(exchange, "audio/ogg", SONG));
        // Sends the first 1000 bytes, waits 300 ms, then sends the rest, so a cancel can arrive
        // while the transfer is still going.
        server.createContext("/slow.ogg", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                Thread.sleep(300);
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client hung up
            }
        });
        // Answers 200 with an HTML content type on an .ogg path, so the request succeeds and only
        // the type is wrong.
        server.createContext("/page.ogg", exchange -> respond(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
        songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.ogg";
        host = new AppHost();
    }

    private void respond(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A saved playlist whose second track is the server's, then the screen, which loads it. */
    private void open(String remoteUri) throws IOException {
        // Row 0 is a bundled asset and row 1 is the remote uri, which is why every menu call uses
        // index 1.
        host.savePlaylist(new String[]{"track_01.ogg", remoteUri}, new String[]{"Track One", "Remote"},
                new String[]{"", ""}, new String[]{"ASSET", "REMOTE_FILE"});
        launch();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, and settle() then lets the
        // work and the services it started finish.
        screen = Robolectric.buildActivity(Audio70191.class).setup().get();
        host.settle();
        // Read after settle, so this is the cache service instance the screen bound to.
        cache = host.service(AudioCacheService.class);
    }

    private void select(int group, int index) {
        // The item id carries the row index and the group id carries the action, the pair that
        // onContextItemSelected receives.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private List<Integer> offered(int index) {
        // A real ContextMenuBuilder, so the screen's onCreateContextMenu adds actual items whose
        // group ids can be listed.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < ((Menu) menu).size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private String savedCache(String filename) throws IOException {
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), filename).toPath()), "UTF-8");
    }

    @Test
    public void downloadKeepsTheFileAndDeleteRemovesIt() throws Exception {
        open(songUri);
        // Before any download, the row offers group 12, which this test uses to download, and not
        // group 19, which it uses to delete.
        assertTrue(offered(1).contains(12));
        assertFalse(offered(1).contains(19));

        select(12, 1);
        host.settle();
        CacheItem record = cache.getCacheItem(songUri);
        assertEquals(CacheItem.Status.DOWNLOADED, record.state);
        assertTrue(record.cached);
        // The copy lives in the cache map's directory, and all of its bytes must equal SONG.
        assertTrue(record.filePath.startsWith(cache.cacheMap.getDirectory()));
        byte[] saved = new byte[SONG.length];
        try (FileInputStream in = new FileInputStream(record.filePath)) {
            assertEquals(SONG.length, in.read(saved));
        }
        assertArrayEquals(SONG, saved);
        // The new state must reach audio_cache.dat in the files dir with no further call from the
        // test.
        assertTrue("the cache file was saved", savedCache("audio_cache.dat").contains("DOWNLOADED"));
        // Once the track is downloaded the choices swap: delete is offered and download is not.
        assertTrue(offered(1).contains(19));
        assertFalse(offered(1).contains(12));

        select(19, 1);
        host.settle();
        assertFalse(cache.getCacheItem(songUri).cached);
        assertFalse(new File(record.filePath).exists());
        // Deleting keeps the entry in the map and sets it back to READY instead of removing it.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(songUri).state);
    }

    @Test
    public void aDownloadRefusedWithoutStorageLeavesTheNextToEndTheNotificationAndSave() throws Exception {
        open(songUri);
        // With storage unmounted the first request is refused. The second request, made after
        // remounting, must still complete, end the foreground notification and save the cache
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(12, 1);
        host.settle();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(12, 1);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(songUri).state);
        // isForegroundStopped shows that stopForeground was called once the download finished.
        assertTrue("the download notification is gone", shadowOf(cache).isForegroundStopped());
        assertTrue("the cache file was saved", savedCache("audio_cache.dat").contains("DOWNLOADED"));

        // a track already in the cache starts no download and brings back no notification
        screen.startService(new Intent("com.talvibex.aghani.annasr.AudioCache.action.DOWNLOAD", null, screen, AudioCacheService.class)
                .putExtra("com.talvibex.aghani.annasr.extra.FROM_URI", songUri));
        host.settle();
        // A DOWNLOAD for a uri that is already cached sets the entry to READY instead of
        // downloading it again.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(songUri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        // The stalling path gives the cancel a window while bytes are still arriving.
        String slow = songUri.replace("song.ogg", "slow.ogg");
        open(slow);
        select(12, 1);
        // Checked before settle, when the request has only been queued because the host has not
        // yet run the worker.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(slow).state);
        // Group 13, the cancel action, is offered while a download is waiting.
        assertTrue(offered(1).contains(13));
        select(13, 1);
        host.settle();

        // stopped while queued or mid-way, whichever it was when the cancel came
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).state);
        // A cancelled download leaves no partial file at the path it would have used.
        assertFalse(cache.getCacheItem(slow).cached);
        assertFalse(new File(cache.getCacheItem(slow).filePath).exists());
    }

    @Test
    public void aResponseOfAnUnacceptableTypeIsRefused() throws Exception {
        // The type check is the only thing that can fail for this path.
        String page = songUri.replace("song.ogg", "page.ogg");
        open(page);
        select(12, 1);
        host.settle();

        // A refused type ends in ERROR, and, as with a cancel, no file is left behind.
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).state);
        assertFalse(cache.getCacheItem(page).cached);
        assertFalse(new File(cache.getCacheItem(page).filePath).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        open(songUri);
        // Group 11 downloads the row and then plays it.
        select(11, 1);
        host.settle();

        AudioService player = host.service(AudioService.class);
        assertEquals("Remote", player.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        // isStreaming being false shows that the player opened the cached file and not the URL.
        assertFalse("plays the local copy", player.isStreaming());
    }

    @Test
    public void afterARestartTheCacheFileBringsTheRecordBack() throws Exception {
        open(songUri);
        select(12, 1);
        host.settle();
        String path = cache.getCachePath(songUri);

        // shutDown and a new AppHost act as a process restart: the services are destroyed and the
        // statics cleared, and only the files are kept.
        host.shutDown();
        host = new AppHost();
        launch();
        assertTrue(cache.isCached(songUri));
        // The record comes back from audio_cache.dat with the same path and the same state.
        assertEquals(path, cache.getCachePath(songUri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(songUri).state);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnceAndDeleted() throws Exception {
        // Builds, with no listener, the JSON that the screen's own cache file Audio70191_cache.dat
        // is expected to hold.
        AudioCacheMap old = new AudioCacheMap(null);
        // The path does not need to exist, since the merge copies the record exactly as written.
        old.setPath(songUri, "/sdcard/old-song.ogg");
        old.setRetained(songUri, true);
        old.setStatus(songUri, CacheItem.Status.DOWNLOADED);
        File oldFile = new File(host.app.getFilesDir(), "Audio70191_cache.dat");
        Files.write(oldFile.toPath(), old.toJson().getBytes("UTF-8"));
        open(songUri);

        // After opening, the screen's file is gone, its record is in the shared cache, and
        // wasNotFound reports the file as absent so it is not merged a second time.
        assertFalse(oldFile.exists());
        assertTrue(cache.isCached(songUri));
        assertEquals("/sdcard/old-song.ogg", cache.getCachePath(songUri));
        assertTrue(AudioCacheService.wasNotFound(screen, "Audio70191_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        open(songUri);
        select(12, 1);
        // The current file is switched after the download is queued but before it runs.
        cache.setCurrentFile("other_cache.dat", false);
        host.settle();

        // The newly current file has no entry for the uri, yet the download is still recorded in
        // audio_cache.dat, the file that was current when it was queued.
        assertFalse(cache.hasEntry(songUri));
        String saved = savedCache("audio_cache.dat");
        // The saved JSON writes each slash as backslash-slash, so the uri is matched in that form,
        // and fromJson reads the path back to check that the file exists.
        assertTrue(saved, saved.contains(songUri.replace("/", "\\/")) && saved.contains("DOWNLOADED"));
        assertTrue(new File(AudioCacheMap.fromJson(saved).getPath(songUri)).exists());
    }
}
