/*
 * Each intent runs on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item and the storage, fills a media store row, copies the bytes, then sets the default sound and
 * broadcasts. Every failure goes through sendError and returns at once, so exactly one broadcast
 * is sent per intent. On Android Q and later the row is inserted before the copy and the bytes go
 * to the stream the media store opens. On older versions the file is written directly and the row
 * is inserted after the copy.
 */
package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: it copies the track (an
 * asset of the playlist's folder or a file on a server) into the media store, in the public folder
 * of that kind of sound, and makes it the default sound of that kind. It broadcasts RINGTONE_SET
 * when done and ERROR, with a message, when not.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev535138.app541766.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the intent is treated as a ringtone request.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if ((item == null) || (item.uri == null)) {
            sendError(getString(R.string.ringtone_service_no_track));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.ringtone_service_no_storage));
            return;
        }
        // Any type other than alarm or notification, including unknown values, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment is the file name and the title fallback, and its extension drives
        // the MIME guess. An unrecognised extension gives null, so audio/mpeg is stored instead.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For a type that is not one of the three known kinds, all three flags are false even
        // though the file goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        // For an asset with folder "rock" and uri "a.mp3", the path opened is "rock/a.mp3". A null
        // or empty folder opens the uri alone. Try-with-resources closes the input on every exit.
        try (InputStream in = item.isAsset()
                ? getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the sound's public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert can return null; the null stream then raises the IOException below, so it
                // is handled in the same catch.
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The mkdirs result is ignored. If the folder is still missing, FileOutputStream
                // throws FileNotFoundException, which is an IOException.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            if (out == null) {
                throw new IOException("No media store entry for " + name);
            }
            // The output is closed before the older-path insert, so the media store registers a
            // complete file.
            try (OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
            }
            // A non-null file marks the older path, where uri stays null until this insert.
            if (file != null) {
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } catch (IOException e) {
            // Only the Q path can have a uri here, because the older path inserts its row last.
            // Deleting it removes the row of a failed copy.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            sendError(getString(R.string.ringtone_service_unable_to_copy, item.title));
            return;
        }
        // The older-path insert may return null, which reaches this check without an exception.
        if (uri == null) {
            sendError(getString(R.string.ringtone_service_unable_to_copy, item.title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The type is echoed back so a receiver can tell which kind of sound was set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Error and success broadcasts share the default category and the local broadcast manager, so
     * the same receivers in this process can hear both.
     */
    private void sendError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
