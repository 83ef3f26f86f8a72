/*
 * Subclasses do the fetch in doInBackground, and onPostExecute, which runs on the main thread,
 * passes the result to the listener given at construction. readTitle is shared by the subclasses
 * that read embedded metadata.
 */
package com.talvibex.aghani.annasr;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Fetches what is known of a track in the background and hands it to its listener. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfo(StreamInfo streamInfo);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        // AsyncTask calls onCancelled instead of this method after a cancel, so a cancelled task
        // never reaches the listener.
        listener.onTrackInfo(streamInfo);
    }

    /** The embedded title that the retriever, set to a track, finds; StreamInfo.empty() if none. */
    static StreamInfo readTitle(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title != null && title.length() > 0 ? StreamInfo.withSongTitle(title) : StreamInfo.empty();
        } finally {
            // The retriever is released whether or not extraction throws, so callers must not use
            // it afterwards.
            try {
                retriever.release();
            } catch (IOException e) {
                // released anyway
            }
        }
    }
}
