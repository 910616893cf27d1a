package com.obterio.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService under that name and
 * answers LOADED; FILE_NOT_FOUND when the file is absent, ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.obterio.app.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
        // getFileStreamPath resolves the name in the app's private files folder, where
        // AudioCacheSaver writes under the same name.
        File file = getFileStreamPath(fileName);
        // An absent file gets its own reply instead of ERROR, and no read is attempted.
        if (!file.exists()) {
            FileDownloader.reply(this, intent, PREFIX + "FILE_NOT_FOUND", new Intent());
            return;
        }
        try {
            // Read errors, bad JSON and unknown status names all arrive here as IOException.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
            FileDownloader.reply(this, intent, PREFIX + "LOADED", new Intent());
        } catch (IOException e) {
            FileDownloader.reply(this, intent, PREFIX + "ERROR", new Intent().putExtra("com.obterio.app.extra.ERROR_MESSAGE", String.valueOf(e)));
        }
    }
}
