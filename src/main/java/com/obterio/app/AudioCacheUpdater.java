package com.obterio.app;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after AudioCacheService switched away from its cache file:
 * SET_DOWNLOADED marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME (its registered map, else
 * the file), saves that file and answers SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.obterio.app.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obterio.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obterio.app.extra.KEY");
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // An unregistered map is read from the file, or started empty, only to be updated and
            // written back here.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setPath tracks the key when it is new, which may drop the oldest item past the
            // default size.
            map.setPath(key, intent.getStringExtra("com.obterio.app.extra.PATH"));
            map.setFlag(key, true);
            // Status comes last, so any status listener sees path and flag already set.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // A registered map is written too, so the saved file matches the live map.
            map.write(file);
            FileDownloader.reply(this, intent, PREFIX + "SAVED", new Intent());
        } catch (IOException e) {
            FileDownloader.reply(this, intent, PREFIX + "ERROR", new Intent().putExtra("com.obterio.app.extra.ERROR_MESSAGE", String.valueOf(e)));
        }
    }
}
