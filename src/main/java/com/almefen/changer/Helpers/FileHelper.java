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

/**
 * Where the recordings live on external storage: the current recording as one WAV in the app's
 * folder, and the saved ones in its "My recordings" folder.
 */
public class FileHelper {

    public static File getAppFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.appName));
        folder.mkdirs();
        return folder;
    }

    public static String getFilePath(Context context) {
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
        return Intent.createChooser(share, context.getString(R.string.share));
    }

    /**
     * Enters the file in the media store and makes it the default sound of ringtoneType, a
     * RingtoneManager type; an earlier entry for the same path is replaced.
     */
    public static void setAsDefaultSound(Context context, File file, int ringtoneType) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceAll("\\.wav$", ""));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri newUri = context.getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newUri);
    }
}
