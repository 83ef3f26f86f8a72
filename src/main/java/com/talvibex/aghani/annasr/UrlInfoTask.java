/*
 * Reads the title of the file at the first URL through MediaMetadataRetriever, on the background
 * thread.
 */
package com.talvibex.aghani.annasr;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The embedded title of a remote file. */
public class UrlInfoTask extends TrackInfoTask<String> {

    public UrlInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A source the retriever cannot open throws IllegalArgumentException, which is caught
            // below and gives empty().
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        }
    }
}
