/*
 * Resolves the app's storage paths under the external storage root and builds what hands a
 * recording to other apps. getAppFolder creates the folder named by the appName string, and each
 * other path is built on top of it, so asking for any path also creates the folders it needs.
 * setAsDefaultSound works in a fixed order: it registers a media store row, streams the file's
 * bytes into that row, and only then points the chosen default sound at it.
 */
package com.almefen.changer.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.almefen.changer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the recordings live on external storage: the current recording as one WAV in the app's
 * folder, and the saved ones in its "My recordings" folder.
 */
public class FileHelper {

    public static File getAppFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.appName));
        // The result of mkdirs is not read. It is false both when the folder already exists and
        // when it cannot be made, and the path is returned either way.
        folder.mkdirs();
        return folder;
    }

    public static String getFilePath(Context context) {
        // The name is fixed, so each recording written here takes the place of the one before.
        // ExtAudioRecorder's prepare truncates this same path with setLength(0).
        return new File(getAppFolder(context), "current_recording.wav").getAbsolutePath();
    }

    public static File getSavedRecordingsFolder(Context context) {
        File folder = new File(getAppFolder(context), "My recordings");
        folder.mkdirs();
        return folder;
    }

    public static boolean checkIfCurrentRecordingExist(Context context) {
        return new File(getFilePath(context)).exists();
    }

    public static Intent getShareIntent(Context context, File file) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/wav");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // Wrapping the intent in a chooser titled with the share string makes the user pick the
        // receiving app each time.
        return Intent.createChooser(share, context.getString(R.string.share));
    }

    /**
     * Copies the file into a new media store entry and makes it the default sound of
     * ringtoneType, a RingtoneManager type.
     */
    public static void setAsDefaultSound(Context context, File file, int ringtoneType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        // At most one of these two flags is true, and for any type other than these two both are
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // try-with-resources closes both streams even when the copy throws. The default is set
        // only after the last chunk is written, so a failed copy leaves the old default in place;
        // the media row inserted above remains.
        try (InputStream in = new FileInputStream(file);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, so the loop ends on the first value that is not
            // above zero.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
