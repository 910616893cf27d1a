package com.obterio.app;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED,
 * or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.obterio.app.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super on every start, ahead of queueing the intent, so the foreground call
        // is not delayed by earlier intents still being handled.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A service started with startForegroundService must call startForeground soon after.
     */
    static void startForeground(Service service) {
        // The id is the class name's hash, so each service class keeps its own notification. On
        // Android 8 and later the notification needs a channel with id audio_cache.
        service.startForeground(service.getClass().getName().hashCode(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getClass().getSimpleName()).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            // A missing map takes the same ERROR reply as a failed write.
            if (map == null) throw new IOException("No cache map " + fileName);
            map.write(getFileStreamPath(fileName));
            FileDownloader.reply(this, intent, PREFIX + "SAVED", new Intent());
        } catch (IOException e) {
            FileDownloader.reply(this, intent, PREFIX + "ERROR", new Intent().putExtra("com.obterio.app.extra.ERROR_MESSAGE", String.valueOf(e)));
        }
    }
}
