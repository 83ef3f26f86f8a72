/*
 * Starts the app by hand and drives it, printing rather than asserting. start() builds a host, may
 * serve remote tracks, launches the screen, runs each app.do step through act, settles and prints
 * after each, and finally draws the window. print() reads the screen, the player and cache
 * services and Robolectric's shadows. It consumes dialogs, toasts and started activities as it
 * prints them, so each print shows what the last step produced. The restart step closes every
 * screen, shuts the host down and builds a new one through newProcess.
 */
package com.talvibex.aghani.annasr;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host (not part of the test run):
 * mvn test -Dtest=StartApp. It launches the manifest's launcher activity, lets it settle, prints
 * what the screen shows and writes target/screenshot.png. -Dapp.do="step; step" then acts as a
 * user would, printing the screen after each step (see the README); -Dapp.remote=true first
 * serves a track and a SHOUTcast status page on loopback and adds them to the saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private AppHost host;
    /**
     * The most recently launched screen, the one every step acts on and every print reads.
     */
    private Audio70191 screen;
    /**
     * All screens opened so far; a notification launch adds one without closing the last, and only
     * restart finishes them.
     */
    private final java.util.List<ActivityController<Audio70191>> screens = new java.util.ArrayList<>();

    @Test
    public void start() throws IOException {
        newProcess();
        if (Boolean.getBoolean("app.remote")) {
            serveRemoteTracks();
        }
        launch(new Intent(host.app, Audio70191.class));
        // With app.do unset, the split yields one empty step, which is skipped. Each step is split
        // once at its first space, so "tap 3" becomes command "tap" and argument "3".
        for (String step : System.getProperty("app.do", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("> " + step.trim());
                act(step.trim().split(" ", 2));
                host.settle();
                print();
            }
        }
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Drawing it yields real pixels through
        // the native graphics mode the class requests.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist, as it does
        // under Maven.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    /** A new host, whose playlist manager's broadcasts are printed as they come. */
    private void newProcess() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String result : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            // These action strings are spelled out here, so they must match the manager's actions
            // exactly or nothing prints.
            filter.addAction("com.talvibex.aghani.annasr.Audio70191.PlaylistManager.broadcast.PLAYLIST_" + result);
        }
        filter.addAction("com.talvibex.aghani.annasr.Audio70191.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints only the action's last word, such as PLAYLIST_SAVED; the status extra is
                // left out.
                System.out.println("Playlist manager: " + intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void launch(Intent intent) {
        // Each launch builds a new controller with the given intent, so a screen opened from the
        // notification gets that notification's intent.
        screens.add(Robolectric.buildActivity(Audio70191.class, intent).setup());
        screen = screens.get(screens.size() - 1).get();
        host.settle();
        print();
    }

    private void act(String[] step) {
        String argument = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            case "tap":
                // Rows are numbered from 1, as print shows them.
                row(Integer.parseInt(argument)).performClick();
                break;
            case "press":
                // The argument is an id name looked up at run time, such as "play".
                View button = screen.findViewById(screen.getResources().getIdentifier(argument, "id", screen.getPackageName()));
                button.performClick();
                break;
            case "menu":
                Menu options = shadowOf(screen).getOptionsMenu();
                // The entry is found by title as find matches it, and handed to the screen as if
                // the user had picked it.
                screen.onOptionsItemSelected(find(options, argument));
                break;
            case "hold":
                String[] rowAndEntry = argument.split(" ", 2);
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                // The argument is a row number and an entry title. The screen is given the row
                // number minus one to build its context menu, and the entry is then picked from
                // that menu.
                screen.onCreateContextMenu(menu, Integer.parseInt(rowAndEntry[0]) - 1);
                screen.onContextItemSelected(find(menu, rowAndEntry[1]));
                break;
            case "seek":
                SeekBar seekBar = screen.findViewById(R.id.seekbar);
                // The argument is in seconds, so "seek 30" reports progress 30000, with fromUser
                // true as a drag would.
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(argument) * 1000, true);
                break;
            case "wait":
                // Advances the main looper's clock by the argument in seconds; "wait 1.5" runs
                // 1500 ms of scheduled work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(Double.parseDouble(argument) * 1000)));
                break;
            case "notification":
                Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
                System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
                // Prints the player's last foreground notification title, then opens the intent
                // saved in its content intent as a new screen, as tapping it would.
                launch(shadowOf(notification.contentIntent).getSavedIntent());
                break;
            case "restart":
                // The process ends: its screens first, as a user leaving the app stops them.
                for (ActivityController<Audio70191> open : screens) {
                    open.pause().stop().destroy();
                }
                screens.clear();
                host.settle();
                host.shutDown();
                newProcess();
                launch(new Intent(host.app, Audio70191.class));
                break;
            case "age":
                File file = new File(host.app.getFilesDir(), "Audio70191_playlist.json");
                try {
                    JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
                    // Moves the saved file's timestamp back by the argument in hours; "age 25"
                    // sets it 90,000,000 ms before now.
                    json.put("timestamp", System.currentTimeMillis() - Long.parseLong(argument) * 3600_000L);
                    Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
                } catch (IOException | JSONException e) {
                    // act declares no checked exceptions, so read and parse failures end the run
                    // as an AssertionError.
                    throw new AssertionError(e);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step[0]);
        }
    }

    private static MenuItem find(Menu menu, String title) {
        // Top-level titles are matched first, ignoring case. Submenu entries are matched as
        // "parent child". On a miss, the error lists only the top-level titles.
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            entries.append(entries.length() > 0 ? ", " : "").append(item.getTitle());
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                for (int j = 0; j < item.getSubMenu().size(); j++) {
                    MenuItem sub = item.getSubMenu().getItem(j);
                    if ((item.getTitle() + " " + sub.getTitle()).equalsIgnoreCase(title)) {
                        return sub;
                    }
                }
            }
        }
        throw new IllegalArgumentException("No menu entry " + title + "; the entries: " + entries);
    }

    private View row(int number) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Turns the 1-based row number into an adapter position. The view holder is null for a row
        // not laid out.
        return list.findViewHolderForAdapterPosition(number - 1).itemView;
    }

    private void print() {
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).playlist.getItem(i);
            // Each row's item uri is looked up in the cache service, and the downloaded path is
            // printed only for an item it reports as cached.
            CacheItem cached = host.service(AudioCacheService.class).getCacheItem(item.uri);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row(i + 1)).getText()
                    + (cached.cached ? "  [downloaded: " + cached.filePath + "]" : ""));
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        System.out.println("Now playing: " + text(R.id.track_title) + " [" + text(R.id.time_current)
                + (shown(R.id.time_current) ? "" : " (hidden)") + " / " + text(R.id.time_total)
                + ", seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + "], player "
                + host.service(AudioService.class).getPlayerState());
        // The play button being visible is printed as "play", otherwise "pause"; the other buttons
        // are listed as fixed text, not read from the screen.
        System.out.println("Buttons: " + (shown(R.id.play) ? "play" : "pause") + ", stop, previous, next, shuffle, repeat");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
            // The dialog is printed once and then dismissed, so a later print does not show it
            // again.
            dialog.dismiss();
            // Robolectric prepares a managed dialog only when it creates it, Android each time
            // it shows it: forgetting it has the next showDialog prepare it again.
            screen.removeDialog(2);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting the shadow's toast keeps the same toast from printing after every later
            // step.
            ShadowToast.reset();
        }
        // getNextStartedActivity consumes the started intent, so a share prints only once; other
        // started activities are dropped here unprinted.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        if (started != null && Intent.ACTION_SEND.equals(started.getAction())) {
            System.out.println("Shared: " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private static String texts(View view) {
        // Hidden views and their whole subtrees add nothing. Each non-empty text goes on its own
        // line, indented two spaces, continuation lines included.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "\n  " + text.toString().replace("\n", "\n  ") : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Serves the first track at /song.ogg and a SHOUTcast status line at /7.html on loopback, and
     * saves the app's playlist with them added as a remote file and a live stream.
     */
    private void serveRemoteTracks() throws IOException {
        byte[] song;
        try (InputStream in = host.app.getAssets().open("Audio70191/playlist_492833_437239_70191/track_01.ogg")) {
            // The buffer is sized from available() and filled by readFully, which throws if the
            // stream ends before the buffer is full.
            song = new byte[in.available()];
            new java.io.DataInputStream(in).readFully(song);
        }
        // Port 0 lets the system pick a free port; base reads it back once the server has started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            // The status page is this fixed line; the handler ignores the request.
            byte[] status = "<html><body>7,1,12,100,5,128,Local Artist - Loopback Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, status.length);
            exchange.getResponseBody().write(status);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String[] files = host.app.getResources().getStringArray(R.array.Audio70191_track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Audio70191_track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Audio70191_track_descriptions);
        String[] types = host.app.getResources().getStringArray(R.array.Audio70191_track_types);
        // Two entries are appended to each of the four arrays, keeping them aligned by index: the
        // remote song first, then the live stream.
        host.savePlaylist(append(files, base + "/song.ogg", base + "/stream"),
                append(titles, "Remote song", "Live stream"),
                append(descriptions, "A track served over HTTP on this machine.", "A stream whose server answers 7.html."),
                append(types, "REMOTE_FILE", "LIVE_STREAM"));
        System.out.println("Serving " + base + "/song.ogg and " + base + "/7.html");
    }

    private static String[] append(String[] array, String... more) {
        // copyOf pads the new array with nulls, and arraycopy then fills those slots with the
        // extra values in order.
        String[] all = java.util.Arrays.copyOf(array, array.length + more.length);
        System.arraycopy(more, 0, all, array.length, more.length);
        return all;
    }
}
