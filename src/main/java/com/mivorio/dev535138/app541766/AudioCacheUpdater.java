package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download as downloaded in a cache list other than AudioCacheService's current
 * one, and saves that list. It broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev535138.app541766.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev535138.app541766.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            // The registered map is the newest; a list that no service holds is read from its file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            File file = getFileStreamPath(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            }
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev535138.app541766.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
