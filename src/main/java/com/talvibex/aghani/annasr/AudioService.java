/*
 * Owns a single MediaPlayer and plays one playlist at a time. Commands arrive as start intents and
 * lead to play, resume, pause or stop. Every state change goes through setPlayerState, which
 * copies the state into the playlist, broadcasts it locally and refreshes the foreground
 * notification. When a PLAY names a playlist the service does not hold, it fires the request's
 * load intent and records the wanted id and index; the manager's static callbacks later post the
 * playlist to the main thread, where handOver adopts it and starts the waiting track. A bound
 * AudioCacheService supplies downloaded copies, which play in place of the remote uri.
 */
package com.talvibex.aghani.annasr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Screens bind it (action START), send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.talvibex.aghani.annasr.audio.action.";
    private static final String EXTRA_PREFIX = "com.talvibex.aghani.annasr.extra.";
    private static final String BROADCAST_PREFIX = "com.talvibex.aghani.annasr.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    /** Failed attempts at one track before the error is shown. */
    private static final int MAX_RETRIES = 2;

    /** The running service, which the playlist manager's statics hand playlists to. */
    private static AudioService instance;

    /** Consecutive failed attempts at the current track. */
    int retryCount;
    /**
     * Set by a PLAY that must wait for its playlist, or through setAutoPlay. handOver only starts
     * the waiting track when it is true.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /** A PLAY for a playlist not held yet waits here until the manager hands it over. */
    private String pendingPlaylistId;
    /**
     * -1 means no track is waiting; handOver resets it after every handover.
     */
    private int pendingTrackIndex = -1;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * Recorded in play so that isStreaming can tell a downloaded copy from a remote source.
     */
    private boolean playingCachedCopy;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Null until the cache service connects and again after it disconnects; play then falls back
     * to assets or the remote uri.
     */
    private AudioCacheInterface cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the bound service's binder to be a ServiceBinder whose service
            // implements AudioCacheInterface; otherwise it throws ClassCastException.
            cache = (AudioCacheInterface) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * All command actions share one prefix, and intents sent to the service must use these exact
     * strings.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /** The manager loaded a playlist: the running service takes it if it is the one it plays. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** The manager expanded a playlist: the running service takes it if it is the one it plays. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the manager's worker thread; the service takes the playlist on its own. */
    private static void handOver(final Playlist newPlaylist) {
        // Posting to the main looper makes handOver's checks and field changes run on the main
        // thread, like onStartCommand, rather than on the manager's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read inside the runnable, so a service destroyed between the post
                // and the run is skipped.
                AudioService service = instance;
                if (service == null || newPlaylist == null) {
                    return;
                }
                // A playlist is taken only if a PLAY is waiting for its id, or if isSameAs reports
                // it to be the one already held.
                boolean awaited = newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId);
                if (!awaited && !newPlaylist.isSameAs(service.playlist)) {
                    return;
                }
                // Replacing the current playlist carries over the current index, the shuffle mode
                // and order, and the repeat mode, so playback continues where it was. An awaited
                // playlist keeps its own.
                if (service.playlist != null && !awaited) {
                    newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
                    newPlaylist.shuffleMode = service.playlist.shuffleMode;
                    newPlaylist.shuffleOrder = service.playlist.shuffleOrder;
                    newPlaylist.repeatMode = service.playlist.repeatMode;
                }
                service.playlist = newPlaylist;
                service.pendingPlaylistId = null;
                // For example, a PLAY with id "p2" and index 3 while "p1" is held leaves
                // pendingTrackIndex at 3; when "p2" arrives here, track 3 starts.
                if (awaited && service.autoPlay && service.pendingTrackIndex >= 0) {
                    service.play(service.pendingTrackIndex);
                }
                service.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent("com.talvibex.aghani.annasr.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // Every command resets the retry count for the track it leads to.
        retryCount = 0;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or naming the playlist already held, falls through to
            // resume or play.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // ask the manager for the playlist and play once it hands it over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                // Without a load intent nothing is sent, and the request waits until a playlist
                // with that id is handed over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent clears the awaited id, so handOver no longer
                        // matches a playlist by it.
                        pendingPlaylistId = null;
                    }
                }
            } else if (playerState == PlayerState.Paused && (index == -1 || playlist.isCurrent(index))) {
                // A paused player given no index, or the current index, resumes from its position
                // instead of restarting the track.
                resume();
            } else if (playlist != null) {
                // Without an index it plays the playlist's current track, or the first one when
                // the current index is negative: a current index of -1 gives 0.
                play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A new track starts only when next returns true; otherwise nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means the system does not restart a killed service with a null intent,
        // so playback does not resume by itself.
        return START_NOT_STICKY;
    }

    /** Plays the playlist's item at index: its downloaded copy, an asset of the playlist's folder, or its uri. */
    void play(int index) {
        // An out-of-range index, or having no playlist, leaves the current playback untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The previous player is released before a new one is made, so the service never holds
        // more than one MediaPlayer.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        // The track and text broadcasts go out before loading, so screens update even if the
        // source then fails.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        try {
            // The cached path is used only if the cache reports the track as cached and the file
            // is still on disk; otherwise the asset or the uri is used.
            String cachedPath = cache != null && cache.isCached(currentItem.uri) ? cache.getCachePath(currentItem.uri) : null;
            playingCachedCopy = cachedPath != null && new File(cachedPath).exists();
            if (playingCachedCopy) {
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Assets live under the playlist's folder. For example, folder "music" and uri
                // "a.mp3" open "music/a.mp3"; a null or empty folder means the asset root.
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so it is closed at once.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is announced before prepareAsync; onPrepared or onError follows later.
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source is handled like a player error, including the
            // retries.
            onPlaybackFailed(e.getMessage());
        }
    }

    private void resume() {
        // Only the Paused state resumes; in any other state the call does nothing.
        if (playerState == PlayerState.Paused) {
            player.start();
            setPlayerState(PlayerState.Playing);
        }
    }

    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        // The player is released first, so it is gone even when the state is already Stopped. The
        // state broadcast and the notification update happen only on a real change.
        releasePlayer();
        if (playerState != PlayerState.Stopped) {
            setPlayerState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation finishes, without waiting for another command.
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /** A track that ended moves on as the playlist's repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        retryCount = 0;
        // TRACK_ENDED tells next that the track ended on its own, as opposed to the MANUAL reason
        // that NEXT commands pass; next decides whether playback continues.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        onPlaybackFailed(null);
        return true;
    }

    /** The track is tried again up to MAX_RETRIES times, then play stops with the error shown. */
    private void onPlaybackFailed(String reason) {
        // With MAX_RETRIES at 2, a track gets three attempts. The first failure sets the count to
        // 1 and the second to 2, and the third failure finds 2 not below 2, so playback stops.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        retryCount = 0;
        stop();
        // The message names the failed item's title and has the reason appended when one was
        // given.
        String message = getString(R.string.error_playing_track, currentItem != null ? currentItem.title : "");
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                reason != null ? message + ": " + reason : message));
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist can read it.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        updateNotification();
    }

    /** While a track is playing or paused the notification shows it; a tap opens its screen. */
    private void updateNotification() {
        if (playerState == PlayerState.Stopped) {
            // Stopped leaves the foreground and removes the notification.
            stopForeground(true);
            return;
        }
        Intent open = new Intent();
        if (playlist != null && playlist.activityClassName != null) {
            // Without an activity class name, the intent names no component.
            open.setClassName(this, playlist.activityClassName);
        }
        open.putExtra("fromNotification", true);
        // SINGLE_TOP brings back a screen already on top instead of stacking a second copy.
        // NEW_TASK is needed to start an activity from a service.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each update replaces the extras of the
        // single pending intent.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(playerState == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Called on every state change; calling startForeground again with the same id updates the
        // notification in place.
        startForeground(R.id.audio_playback_notification, notification);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    /** A track is prepared: it is playing or paused. */
    public boolean isReady() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** The current track plays from a remote source rather than an asset or a downloaded copy. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && !playingCachedCopy;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the track, -1 without one. */
    public int getCurrentPosition() {
        // Only Playing and Paused guarantee a prepared player, so a Preparing or Stopped player is
        // never asked.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 without one. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isReady()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player ends up at.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
