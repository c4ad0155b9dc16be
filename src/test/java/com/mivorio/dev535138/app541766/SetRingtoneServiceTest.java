/*
 * Runs SetRingtoneService's onHandleIntent with an intent carrying a track, a folder name and a
 * sound type, then reads the last broadcast the service sent. A MediaStoreProvider registered
 * under the media store authority keeps each inserted row in memory and numbers the rows from 1.
 * The content resolver shadow collects the bytes written to each row's URI. One test checks, for
 * each of the three sound types in turn, the row's folder and alarm flag, the system setting that
 * names the new row, and that audio was written; the other checks the error broadcast when storage
 * is removed.
 */
package com.mivorio.dev535138.app541766;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

/**
 * SetRingtoneService, started with the intent Radio149407's setAsRingtone sends, for a track on
 * the stations' stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;
    private List<Intent> broadcasts;
    /**
     * The track's URI names bell.wav on the local StationServer, which setUp starts before each
     * test.
     */
    private final AudioItem track = new AudioItem("http://localhost:" + StationServer.port() + "/audio/bell.wav",
            "Bell", "", AudioItem.Type.FILE);

    @Before
    public void setUp() throws Exception {
        StationServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The default category is added because a filter rejects an intent that carries a category
        // the filter lacks, so broadcasts sent with it would otherwise go unrecorded.
        broadcasts = Device.record(app, filter);
    }

    /**
     * Sends one request and returns the newest recorded broadcast. If the service broadcast
     * nothing, get(-1) throws IndexOutOfBoundsException.
     */
    private Intent set(int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.AUDIO_FOLDER", "Radio149407");
        intent.putExtra("com.mivorio.dev535138.app541766.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // when this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling the main looper delivers broadcasts that were posted to it, so they are in the
        // list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * The media store, as far as the service uses it: its rows in memory. The files written to
     * them are caught by the test.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insert order: index i holds the row whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after the add, so the first insert gets 1, the second 2 and
            // so on. These are the same URIs the test registers output streams for.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Maps the id back to a list index, so id 1 reads rows.get(0). An id above the row
            // count throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setsTheTrackAsEachKindOfSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY sends the service's media store calls through the
        // content resolver to this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The three arrays are parallel: index i pairs a sound type with the system setting it
        // changes and the folder its row should name.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        ByteArrayOutputStream[] files = new ByteArrayOutputStream[types.length];
        // The streams are registered before any request. Rows get ids in request order, so the
        // i-th request's insert gets id i + 1 and its audio lands in files[i].
        for (int i = 0; i < types.length; i++) {
            files[i] = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1), files[i]);
        }
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(types[i]).getAction());
            ContentValues row = media.rows.get(i);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Only the alarm row has IS_ALARM true; the ringtone and notification rows must have
            // it false.
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), settings[i]));
            // The setting holds a URI ending in the new row's id. For example, the notification
            // request (i = 1) must point at id 2.
            assertEquals(i + 1, ContentUris.parseId(sound));
            assertTrue(files[i].size() > 0);
        }
    }

    @Test
    public void withoutExternalStorageReportsAnError() {
        // No provider or output stream is set up here; the request must end in the error broadcast
        // and write nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        Intent result = set(RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertEquals(app.getString(R.string.ringtone_service_no_storage),
                result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
    }
}
