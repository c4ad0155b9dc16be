package com.mivorio.dev535138.app541766;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads a cache list file of the app's files into an AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, read(file));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev535138.app541766.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map that AudioCacheSaver wrote to file: one object of the entry's fields per URI.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.retained = entry.getBoolean("retained");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
