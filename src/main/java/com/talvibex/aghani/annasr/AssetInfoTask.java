/*
 * Reads the title tag of a track packaged as an asset on TrackInfoTask's background thread, and
 * returns an empty StreamInfo when the retriever rejects the data.
 */
package com.talvibex.aghani.annasr;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The embedded title of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, and it is closed in every case, so the caller must
        // not use it afterwards.
        AssetFileDescriptor afd = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit reading to this asset's region of the file the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
