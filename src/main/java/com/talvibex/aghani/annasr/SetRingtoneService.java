/*
 * Handles one request at a time on the IntentService worker thread. It reads the track, the asset
 * folder and the ringtone type from the intent's extras, then does the copy, the MediaStore insert
 * and the default setting in that order inside one try. The outcome goes back only as a local
 * broadcast, so callers must listen through LocalBroadcastManager to learn whether it worked.
 */
package com.talvibex.aghani.annasr;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type: copies it to that type's public
 * folder, registers the copy with the MediaStore and sets it as the default; broadcasts
 * RINGTONE_SET or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and every broadcast action is this prefix followed by a name, for example
     * PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.talvibex.aghani.annasr.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is nothing to copy, and no result is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE, and any type other than alarm or notification
        // also goes to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored; a folder that cannot be made shows up as an
            // IOException from FileOutputStream.
            dir.mkdirs();
            // The name is the part after the last slash, so "sounds/bell.ogg" gives "bell.ogg",
            // and a uri with no slash is used whole. A copy with the same name is overwritten.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File copy = new File(dir, name);
            // Asset items are opened from the app's assets, under the folder extra when that extra
            // is non-empty; all other items are read from their URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Only one of the three flags is true, and only for the three known types; any other
            // type sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // insert returns null when the provider refuses the row, and turning that into an
            // IOException sends it to the ERROR broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, so a missing item extra (a NullPointerException)
            // also ends in ERROR. A null message becomes the text "null".
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // An IntentFilter matches only if it holds every category of the intent, so receivers must
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
