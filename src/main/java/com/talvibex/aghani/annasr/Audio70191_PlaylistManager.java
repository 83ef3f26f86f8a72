/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to in-app listeners through local broadcasts. Requests arrive as intents handled one at a time
 * on the worker thread, except cancel, which is caught on arrival and flips flags that the running
 * storage or expander checks. A loaded or expanded playlist is held in a static field shared by
 * all instances, and later expand and save requests read it from there. Each phase change is
 * written to shared preferences, so other components can query progress through the static status
 * helpers without binding to the service.
 */
package com.talvibex.aghani.annasr;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.talvibex.aghani.annasr.Playlist.PlaylistExpander;
import com.talvibex.aghani.annasr.Playlist.PlaylistStorage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The IntentService base queues intents and hands each to onHandleIntent on a single worker
 * thread. Load, expand and save therefore never overlap within one instance.
 */
public class Audio70191_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
            "com.talvibex.aghani.annasr.Audio70191.PlaylistManager";

    /**
     * Extra keys use a different prefix from the action and broadcast names, so receivers must use
     * these constants rather than build the strings themselves.
     */
    private static final String EXTRA_PREFIX =
            "com.talvibex.aghani.annasr.PlaylistManager";

    public static final String ACTION_LOAD =
            ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + ".action.CANCEL";

    public static final String NOTIFY_PLAYLIST_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String NOTIFY_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String NOTIFY_PLAYLIST_EXPANDED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String NOTIFY_PLAYLIST_SAVED =
            ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String NOTIFY_ERROR =
            ACTION_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * The preferences file shares the action prefix as its name. writers and readers both go
     * through this constant, so changing it leaves any previously stored status unreadable.
     */
    private static final String SHARED_PREF_FILENAME = ACTION_PREFIX;
    private static final String SHARED_PREF_STATUS = "STATUS";

    // a cached reference to the current playlist
    private static Playlist currentPlaylist = null;

    // one-day default maximum playlist file age
    private static final long DEFAULT_MAX_AGE_MILLISECS = 
            24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * mirrors the value setStatus last persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and save. onStartCommand and onDestroy read it from the main thread to
     * flag a running read or write as cancelled.
     */
    private volatile PlaylistStorage playlistStorage;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the send paths never see
     * it null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent. Nothing in this class clears it, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the staleness check, so the file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio70191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio70191_PlaylistManager() {
        super("Audio70191_PlaylistManager");
    }


    /*
     * Cancels any playlist storage or expansion that is still in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is not cut off partway. Only pending or
        // running reads are marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                (playlistStorage != null)) {
            if (    (playlistStorage.state == PlaylistStorage.StorageState.PENDING) ||
                    (playlistStorage.state == PlaylistStorage.StorageState.RUNNING)) {
                playlistStorage.state = PlaylistStorage.StorageState.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                (   (playlistExpander.state == PlaylistExpander.ExpandState.PENDING) ||
                    (playlistExpander.state == PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. Cancel must be handled
     * here because a queued cancel would only be reached after the work it means to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (    (intent != null) &&
                (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            // signal the playlist storage thread to terminate soon
            if (playlistStorage != null) {
                playlistStorage.state = PlaylistStorage.StorageState.CANCELLED;
            }

            // signal the playlist expansion thread to terminate soon
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop the service
            stopSelf();
        }

        // The cancel intent is still passed on and queued. onHandleIntent later receives it and
        // returns without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action. Every path that fails or is cancelled persists a status and sends
     * NOTIFY_ERROR or NOTIFY_PLAYLIST_NOT_LOADED, so listeners always get an answer.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The one-day default applies only when the extra is absent. For example, a stored
                // file 25 hours old (90,000,000 ms) exceeds 86,400,000 and is reported stale.
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name fails at once with ERROR_LOADING, without touching
                // storage.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                    loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a playlist that loaded fully
                // but was cancelled late is still reported as cancelled and not cached.
                if (cancelled ||
                        (playlistStorage != null && playlistStorage.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        // loaded the playlist so notify listeners
                        Intent bintent = new Intent();
                        bintent.setAction(NOTIFY_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Caching here is what lets a later EXPAND or SAVE intent find this
                        // playlist.
                        currentPlaylist = playlist;

                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(bintent);
                        return;
                    }

                    // couldn't load the playlist so notify listeners
                    Intent bintent = new Intent();
                    bintent.setAction(NOTIFY_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // When loadPlaylist returned null because of cancellation or a FAILED read, no
                    // new status was set. The broadcast then carries LOADING; otherwise it carries
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(bintent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works from whatever playlist was cached last. With nothing
                // cached, it falls through to the ERROR_EXPANDING broadcast with no id.
                Playlist sourcePlaylist = currentPlaylist;

                Playlist playlist = null;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);

                    // The empty-string check lets a null filename through. In that case
                    // savePlaylist rejects it and broadcasts ERROR_SAVING after the expansion
                    // itself succeeded.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && 
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before the expander is built, so a cancel received during an earlier
                    // request stops every later expansion too.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (getResources() == null) {
                        playlist = null;
                    }
                    else {
                        playlistExpander =
                            new PlaylistExpander(
                                    sourcePlaylist.id,
                                    sourcePlaylist.name);
                        // carry the source playlist's settings over
                        playlistExpander.attributes = sourcePlaylist.attributes;
                        playlistExpander.options = sourcePlaylist.options;
                        playlistExpander.settings = sourcePlaylist.settings;
                        playlistExpander.metadata = sourcePlaylist.metadata;
                        // and what playback needs: the asset folder and the screen to open
                        playlistExpander.playlistPath = sourcePlaylist.folder;
                        playlistExpander.activityClassName = sourcePlaylist.activityClassName;
                        // The four resource ids index parallel string arrays, each defaulting to 0
                        // when the extra is missing. The expander receives them in files, titles,
                        // descriptions, track types order.
                        playlist = playlistExpander.expand(
                                getResources().getStringArray(filesResId), 
                                getResources().getStringArray(titlesResId),
                                getResources().getStringArray(
                                        descriptionsResId),
                                getResources().getStringArray(
                                        trackTypesResId)
                                ).toPlaylist();
                    }

                    // The expander may have been cancelled from the main thread while expand ran.
                    // Its result is then dropped and the cache keeps the source playlist.
                    if (    (playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService is given the expanded playlist, which also replaces the
                        // cached one just below.
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the Service of the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // and notify listeners
                        Intent bintent = new Intent();
                        bintent.setAction(NOTIFY_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        bintent.putExtra(
                               EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(bintent);

                        // Saving runs on this same worker call, after the EXPANDED broadcast has
                        // already gone out. Listeners can therefore see EXPANDED followed by SAVED
                        // or an error.
                        if (saveAfterExpanding) {
                            // persist the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is cached. If nothing has been loaded or expanded yet,
                // savePlaylist receives null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);


            }
            else if (ACTION_CANCEL.equals(action)) {

                // already handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the read finished, was not cancelled, and is fresh enough. On
     * success it also persists FRESH and hands the playlist to AudioService. Every other case
     * returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        this.playlistStorage = new PlaylistStorage();

        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the file's age.
            long curTime = System.currentTimeMillis();

            playlistStorage.read(this, filename);

            // A FAILED read returns null without a status change. The status the caller sees is
            // still LOADING.
            if (playlistStorage.isCancelled() ||
                    playlistStorage.state == PlaylistStorage.StorageState.FAILED) {
                return null;
            }

            // A negative age means the stored timestamp is later than now, and that is treated as
            // stale as well. With maxAgeMillisecs of 0 or below, neither test applies.
            long age = curTime - playlistStorage.timestamp;
            if (    (maxAgeMillisecs > 0) &&
                    ((age < 0) || (age > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistStorage, this);
            setStatus(PlaylistStatus.FRESH);

            // notify the Service that we've got a new playlist
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException fnfe) {
            // A missing file is kept apart from other I/O errors so listeners can tell "no saved
            // playlist" from a broken read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid playlist or name is reported as ERROR_SAVING before any file is opened, so no
        // empty file is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field so a cancel or onDestroy during this call sees the save, and
        // onDestroy leaves it running.
        playlistStorage = new PlaylistStorage(playlist);

        try {
            playlistStorage.state = PlaylistStorage.StorageState.RUNNING;

            DataOutputStream os = null;
            try {
                // openFileOutput with MODE_PRIVATE writes into the app's own files directory and
                // truncates any existing file of that name.
                os = new DataOutputStream(
                            new BufferedOutputStream(
                                    openFileOutput(filename, MODE_PRIVATE)));

                playlistStorage.write(os);

                playlistStorage.state = PlaylistStorage.StorageState.DONE;
            } catch (IOException ioe) {
                playlistStorage.state = PlaylistStorage.StorageState.FAILED;
                throw ioe;
            } finally {
                // The nested finally makes close run even if flush throws. An exception from
                // either one reaches the outer catch and is reported as ERROR_SAVING.
                if (os != null) {
                    try {
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistStatus.SAVED);

        Intent bintent = new Intent();
        bintent.setAction(NOTIFY_PLAYLIST_SAVED);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        bintent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus called right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // remember the latest status in the shared preferences
        SharedPreferences sp =
            getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra carries the value set just before the call. The filename and playlist id
     * are added only when known, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(NOTIFY_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);

        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Returns UNKNOWN if nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
            context.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (    (sp != null) && sp.contains(SHARED_PREF_STATUS)) {
            String statusString =
                sp.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Adds the trailing dot so callers can match broadcast or action names by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Shares the same static slot that load and expand fill, so a playlist set here is the one
     * later EXPAND and SAVE intents use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while expanding, so callers that wait for loading also wait through expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as saving too, since an expansion may be followed by a save within the same
     * request.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }
}
