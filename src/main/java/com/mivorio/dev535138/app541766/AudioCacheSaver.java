package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file of
 * the app's files, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started as a foreground service, so it shows that it works.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache list registered for " + fileName);
            }
            write(map, getFileStreamPath(fileName));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev535138.app541766.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map through a temporary file, so that a failed write leaves the old list.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("retained", item.retained)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The notification of the cache's foreground work, on AudioCacheService's channel.
     */
    static android.app.Notification notification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }
}
