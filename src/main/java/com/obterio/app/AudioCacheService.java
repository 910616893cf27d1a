/*
 * Keeps an in-memory map of cached audio files keyed by source URI, and drives helper services
 * that download, save, load and update that map, talking to them through local broadcasts. Work
 * arrives through onStartCommand actions or the AudioCacheApi methods. Downloads go to
 * FileDownloader, persistence goes to AudioCacheSaver and AudioCacheLoader, and downloads
 * finishing for a file other than the current one go to AudioCacheUpdater. Four inner receivers
 * take their replies, update item statuses, re-broadcast AudioCache.broadcast events, and count
 * running downloads so the service stays in the foreground until the last one settles. A static
 * registry of maps by file name lets the saver, the loader and switchCacheFile reach the same map
 * objects.
 */
package com.obterio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query or setter delegates to the active cacheMap. When there is no map, as
 * after onDestroy sets it to null, they fall back to "", false, CacheItem.empty() or doing
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It is created lazily in registerCacheMap as a ConcurrentHashMap, which rejects null values,
     * so passing a null map removes the entry instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to, empty until switchCacheFile sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when they carry no name, and each download is
     * tagged with it so replies can be routed by file.
     */
    String currentFileName = "";
    /**
     * A file name waiting to be loaded once the running save ends. Every saver reply starts it
     * when non-empty and then clears it, and startLoading clears it when it begins loading that
     * same name.
     */
    private String queuedFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * lastSaveTime takes the start time of the finished save, not the time of its reply, so
     * changes made while the saver runs still count. Example: a save starts at 1000, a status
     * changes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500,
     * so hasUnsavedChanges stays true.
     */
    private long saveStartTime;
    /**
     * Raised once per showForegroundNotification call and lowered by download replies, with a
     * floor of zero. When it reaches zero, pending changes are saved and the shared foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs handed to FileDownloader that have not yet finished. The ArraySet is created on first
     * add and set back to null when it empties, so every reader checks for null. downloadFile
     * returns early for a URI in this set, so a repeat request does not start a second download.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener. mapStatusListener forwards each status change to it after
     * broadcasting, when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * The four receivers are registered in onCreate only while their field is null, and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names of the load and the save in flight, empty when idle. A request for a name already in
     * flight is ignored, and loader or saver replies for any other name are dropped.
     */
    private String loadingFileName;
    private String savingFileName;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver uses it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Reports deletions the map performs on its own files. Success becomes a DELETED broadcast,
     * and failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The field initializer builds a first map with getDefaultCacheSize(), which is 1024, and the
     * delete listener. The status listener is attached only in onCreate, because mapStatusListener
     * is declared after this field.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    /**
     * Bridges map status changes to the app. Each change is stamped, broadcast as STATUS_CHANGE
     * with the status name and key, and then forwarded to statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void setStatus(String key, CacheItem.CacheItemStatus status) {
            // Stamped first, so every status change, even READY on an already cached file, makes
            // hasUnsavedChanges true until the next save completes.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obterio.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.obterio.app.extra.STATUS", status.name());
            intent.putExtra("com.obterio.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) statusListener.setStatus(key, status);
        }
    };

    /**
     * Sets up the notification channel, makes sure a usable map has the status listener, and
     * registers the receivers. localBroadcastManager is assigned before anything that registers or
     * broadcasts.
     */
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, or download notifications have no channel there. The channel
        // uses low importance and has no badge, lights, vibration or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the EMPTY sentinel. The status listener is then attached to
        // whichever map is active.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            // Covers the five FileDownloader reply actions that FileDownloaderReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.obterio.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obterio.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obterio.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obterio.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obterio.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obterio.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obterio.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obterio.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any leftover in-flight name, so the first save is not taken for a
                // duplicate.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obterio.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obterio.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obterio.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obterio.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obterio.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obterio.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obterio.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. Unknown actions fall through with no effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getAction();

        // START and SET_ITEM only make sure the service is running; the command does no work of
        // its own.
        if (command.equals("com.obterio.app.AudioCache.action.START")) {
            // nothing to do
        } else if (command.equals("com.obterio.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
            // A missing or empty name falls back to currentFileName. If both are empty,
            // startSaving receives "" and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a status change is newer than the
            // start of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.obterio.app.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) saveCache(fileName);
            } else {
                saveCache(fileName);
            }
        } else if (command.equals("com.obterio.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoading ignores an empty name and a repeat of the load already in flight.
            startLoading(fileName);
        } else if (command.equals("com.obterio.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (command.equals("com.obterio.app.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obterio.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.obterio.app.extra.AUTOPLAY", false);
            // The PendingIntent is carried through the downloader and fired by a receiver once the
            // file is in place.
            PendingIntent intentOnSuccess = intent.getParcelableExtra("com.obterio.app.extra.AUTOPLAY_INTENT");
            downloadFile(fromURI, overwrite, autoPlay, intentOnSuccess);
        } else if (command.equals("com.obterio.app.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
            deleteCacheFile(fromURI);
        }

        // START_NOT_STICKY asks the system not to recreate the service after it is killed, unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Every download posts the same notification id, so concurrent downloads share one foreground
     * notification. The counter records how many replies must arrive before it is removed.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves only under currentFileName. While that is empty, startSaving drops the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name, a non-null map, and no save in flight for the same name. Starting a
     * save for another name replaces savingFileName, so the earlier save's reply is then ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registers the map before AudioCacheSaver starts, so getCacheMap(fileName) returns it
            // when the saver runs.
            registerCacheMap(fileName, map);
            intent.putExtra("com.obterio.app.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Recorded so a SAVED reply can move lastSaveTime back to this moment.
            saveStartTime = System.currentTimeMillis();
            // startForegroundService is used for the saver; from API 26 a service started this way
            // must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The loader is started as a plain service. Its reply arrives at AudioCacheLoaderReceiver,
     * which matches it against loadingFileName or currentFileName.
     */
    void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obterio.app.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting the queued name directly satisfies the queue, so it is cleared and not
            // loaded twice.
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Ignores null and empty names. A null map removes the name's entry instead of storing it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>(); // null value is not allowed
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Makes fileName the active file. With nothing registered, a fresh map is registered and a
     * load starts; the LOADED reply for that name calls back here with merge set. By then, if the
     * map registered under that name is not the active one, the active map's entries are merged
     * into it and it is adopted. currentFileName is set in both branches, so the LOADED reply
     * matches it.
     */
    void switchCacheFile(String fileName, boolean merge) {
        AudioCacheMap loadedMap = getCacheMap(fileName);
        if (loadedMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            // Listeners are reattached because a registered map may have been detached by an
            // earlier onDestroy or never had these listeners.
            loadedMap.mapListener = mapListener;
            loadedMap.statusListener = mapStatusListener;
            if (merge && cacheMap != null && loadedMap != cacheMap) {
                loadedMap.merge(cacheMap);
            }
            cacheMap = loadedMap;
        }
        currentFileName = fileName;
    }

    // Merges the active map into the loaded one, then deletes the loaded file and forgets it.
    private boolean loadMergeAndDeleteCache(String fileName) {
        // Returns false for an empty name, for the current file itself, or when no map is
        // registered under the name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap loadedMap = getCacheMap(fileName);
            if (loadedMap != null) {
                loadedMap.mapListener = mapListener;
                loadedMap.statusListener = mapStatusListener;
                if (loadedMap != cacheMap && cacheMap != null) {
                    loadedMap.merge(cacheMap);
                }
                cacheMap = loadedMap;
                // The merged map is stored under currentFileName, replacing the current file's
                // entry, so the next save writes the merged contents there.
                registerCacheMap(currentFileName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs asynchronously, and its result is not used.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean deleted) {
                        }
                    }).execute(path);
                }
                // Records the name as not found in preferences, then drops it from the registry.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Both stamps start at zero, so a new service reports no unsaved changes until the first
     * status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }

    boolean isPendingDownload(String fromURI) {
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Same as downloadFile without overwrite, autoplay or a success intent.
     */
    @Override
    public boolean cacheFile(String fromURI) {
        return downloadFile(fromURI, false, false, null);
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so each
     * use overwrites the text and progress of the previous one. Alerts come only once, so progress
     * updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, or when it is cached with its file on disk, in
     * which case its status becomes READY and ALREADY_IN_CACHE is broadcast. Returns false with no
     * map, an empty URI or no network. Otherwise it queues the download, goes to the foreground
     * and returns true.
     */
    @Override
    public boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent intentOnSuccess) {
        if (isPendingDownload(fromURI)) return true;

        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // With overwrite set, the cache check is skipped and the file is fetched again.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String toPath = cacheMap.getFilePath(fromURI);
                // An entry whose file is gone from disk is downloaded again.
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromURI, toPath);
                    return true;
                }
            }
            // Checked after the cache lookup, so cached files are served without a network.
            if (!NetworkChecker.isAvailable()) return false;
            cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.QUEUED);
            // mkdirs makes the cache directory and any missing parents; it returns false when the
            // directory already exists, and that result is not used.
            new File(cacheMap.getDirectory()).mkdirs();
            String tempPath = cacheMap.getTempPath(fromURI);
            // The map's path for this key is set to the temp path before the downloader starts.
            cacheMap.setPath(fromURI, tempPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.obterio.app.extra.FROM_URI", fromURI);
            intent.putExtra("com.obterio.app.extra.TO_PATH", cacheMap.getFilePath(fromURI));
            intent.putExtra("com.obterio.app.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.obterio.app.extra.AUTOPLAY", autoplay);
            // Tags the download with the file active now. Replies compare this tag with
            // currentFileName when they arrive, so a download that ends after a file switch is
            // passed to AudioCacheUpdater.
            intent.putExtra("com.obterio.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.obterio.app.extra.TIMESTAMP", System.currentTimeMillis());
            if (intentOnSuccess != null) {
                intent.putExtra("com.obterio.app.extra.AUTOPLAY_INTENT", intentOnSuccess);
            }
            intent.putExtra("com.obterio.app.extra.OVERWRITE", false);
            ArrayList<String> filter = new ArrayList<>();
            filter.add("text/html");
            intent.putStringArrayListExtra("com.obterio.app.extra.UNACCEPTABLE_MIME_TYPES", filter);
            // The notification is posted and counted before the downloader starts, so the service
            // is in the foreground for the whole download.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            startService(intent);
            // The DOWNLOADING reply adds the URI again; the set keeps one copy.
            addPendingDownload(fromURI);
            return true;
        }

        return false;
    }

    /**
     * Acts only when the network is available and the URI is cached, and then returns true, even
     * if the stored path is empty. The file is removed asynchronously. On success the flag is
     * cleared, the status becomes READY and DELETED is broadcast; on failure an ERROR with the
     * path is broadcast.
     */
    @Override
    public boolean deleteCacheFile(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            if (NetworkChecker.isAvailable() && cacheMap.isCached(fromURI)) {
                final String toPath = cacheMap.getFilePath(fromURI);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setFlag(fromURI, false);
                                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromURI, toPath);
                                } else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
                                }
                            }
                        };
                        new FileDeleteTask(callback).execute(toPath);
                    } else {
                        // The file is already gone, so the entry is reset without a broadcast.
                        cacheMap.setFlag(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public CacheItem getCacheItem(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromURI);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String fromURI) {
        return (cacheMap != null) ? cacheMap.isTracked(fromURI) : false;
    }

    @Override
    public boolean isCached(String fromURI) {
        return (cacheMap != null) ? cacheMap.isCached(fromURI) : false;
    }

    @Override
    public void setFlag(String fromURI, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(fromURI, flag);
    }

    @Override
    public void setProgress(String fromURI, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromURI, progress);
    }

    @Override
    public void setStatus(String fromURI, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(fromURI, status);
    }

    @Override
    public void setStatusWithProgress(String fromURI, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) cacheMap.setStatus(fromURI, progress, status);
    }

    @Override
    public String getFilePath(String fromURI) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromURI) : "";
    }

    @Override
    public String getFileName(String fromURI) {
        return (cacheMap != null) ? cacheMap.getFileName(fromURI) : "";
    }

    /**
     * Receivers are unregistered first, so no reply changes state during teardown. savingFileName
     * is cleared before saveIfChanged, so an earlier save of the same name cannot block this final
     * save. Because saverReceiver is gone, this instance never sees that save's reply.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // in case they're retained by static references (which shouldn't ideally happen), we dereference them to minimise memory leak.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // With cacheMap null, every delegating API method returns its default value.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Ensures onRebind is called whenever a client re-connects.
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new binder holding this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FROM_URI", fromURI);
        intent.putExtra("com.obterio.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that downloadFile found the file already cached, with the same extras as DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FROM_URI", fromURI);
        intent.putExtra("com.obterio.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled loads and for cancelled saves, told apart only by FILENAME.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by mapListener and deleteCacheFile, so listeners get one DELETED event whichever path
     * removed the file.
     */
    void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FROM_URI", fromURI);
        intent.putExtra("com.obterio.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so receivers cannot tell which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with the key and a readable message.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obterio.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obterio.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obterio.app.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader replies. A reply updates the active map when its file tag equals
     * currentFileName or the map tracks the URI; a missing tag is never current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.obterio.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileName = (fileName != null && fileName.equals(currentFileName));

            if ("com.obterio.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFileName || cacheMap.isTracked(fromURI))) {
                    String toPath = intent.getStringExtra("com.obterio.app.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marks the URI pending again, so a downloadFile call made during the transfer
                    // returns early.
                    addPendingDownload(fromURI);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.obterio.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.obterio.app.extra.FROM_URI", fromURI);
                    downloadingIntent.putExtra("com.obterio.app.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Two independent steps: update the active map if the reply belongs to it, and if the
            // tag names another file, have AudioCacheUpdater record the download there. Both run
            // when the active map tracks a URI that was tagged with another file.
            if ("com.obterio.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrentFileName || cacheMap.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra("com.obterio.app.extra.TO_PATH");
                        // The flag is set true here and cleared by deleteCacheFile once the file
                        // is removed.
                        cacheMap.setFlag(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.obterio.app.extra.AUTOPLAY", false)) {
                            PendingIntent intentOnSuccess = intent.getParcelableExtra("com.obterio.app.extra.AUTOPLAY_INTENT");
                            if (intentOnSuccess != null) {
                                // A cancelled PendingIntent is ignored, so the bookkeeping below
                                // still runs.
                                try {
                                    intentOnSuccess.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the removal below, which would otherwise make contains
                        // always false.
                        boolean wasTracked = (isCurrentFileName || (pendingDownloads != null && pendingDownloads.contains(fromURI)));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (wasTracked) {
                            activeDownloads--;
                            // The floor keeps extra replies from driving the count negative. At
                            // zero, pending changes are saved and stopForeground(true) removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFileName) {
                        String toPath = intent.getStringExtra("com.obterio.app.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.obterio.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the reply, including AUTOPLAY and its
                            // intent, and then overrides the three keys the updater reads, because
                            // later putExtra calls replace earlier values.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.obterio.app.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.obterio.app.extra.KEY", fromURI);
                            updateIntent.putExtra("com.obterio.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only updates the shared notification and leaves the map alone. The text is
            // the last path segment: "/files/audio/song.mp3" shows "song.mp3", and "\\" is tried
            // only when the path has no "/".
            if ("com.obterio.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFileName || cacheMap.isTracked(fromURI))) {
                    long progressBytes = intent.getLongExtra("com.obterio.app.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.obterio.app.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.obterio.app.extra.TO_PATH");
                    String toFileName = "";
                    if (toPath != null) {
                        int lastIndex = toPath.lastIndexOf('/');
                        if (lastIndex < 0) lastIndex = toPath.lastIndexOf('\\');
                        toFileName = (lastIndex >= 0) ? toPath.substring(lastIndex + 1) : toPath;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.obterio.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFileName || cacheMap.isTracked(fromURI))) {
                    // CANCELLED settles the count the same way as DOWNLOADED but broadcasts
                    // nothing besides the status change.
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.CANCELLED);

                    boolean wasTracked = (isCurrentFileName || (pendingDownloads != null && pendingDownloads.contains(fromURI)));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (wasTracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.obterio.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (isCurrentFileName || cacheMap.isTracked(fromURI))) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemStatus.ERROR);
                    String error = intent.getStringExtra("com.obterio.app.extra.ERROR_MESSAGE");
                    // A non-empty message is passed on with the URI; otherwise the generic ERROR
                    // without a key is sent.
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromURI, error);
                    } else {
                        broadcastError();
                    }

                    boolean wasTracked = (isCurrentFileName || (pendingDownloads != null && pendingDownloads.contains(fromURI)));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (wasTracked) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply either merges a file into the active map or
     * adopts the current file; a LOADED reply for any other name without the merge flag is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obterio.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.obterio.app.extra.MERGE_AND_DELETE", false)) {
                        // The change stamp is set only on success, so the merged map counts as
                        // unsaved and is written by the next save.
                        boolean success = loadMergeAndDeleteCache(fileName);
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchCacheFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.obterio.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                // Only the load in flight is reported as cancelled, and only then is its slot
                // freed.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.obterio.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                // Merge-mode misses are only recorded in preferences. A normal miss sends the
                // generic error and frees the loading slot.
                if (intent.getBooleanExtra("com.obterio.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.obterio.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                // Errors from merge-mode loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.obterio.app.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Every outcome frees the saving slot and starts any queued
     * load, so the queue waits for the save to end, not for it to succeed. Only SAVED moves
     * lastSaveTime, so after a cancelled or failed save, saveIfChanged still finds changes to
     * write.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obterio.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                // Replies are matched by name, so a reply for an older save does not move
                // lastSaveTime. Changes made after the save started stay unsaved.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obterio.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.obterio.app.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Starts only after savingFileName is cleared, because the queued load may
                        // follow a save of the same name.
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.obterio.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.obterio.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.obterio.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests sent by FileDownloaderReceiver. SAVED fires
     * the autoplay intent and always broadcasts DOWNLOADED. All three outcomes settle the download
     * count only for a URI that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obterio.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.obterio.app.extra.PATH");
                    if (intent.getBooleanExtra("com.obterio.app.extra.AUTOPLAY", false)) {
                        PendingIntent intentOnSuccess = intent.getParcelableExtra("com.obterio.app.extra.AUTOPLAY_INTENT");
                        if (intentOnSuccess != null) {
                            try {
                                intentOnSuccess.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI no longer pending was already counted down by FileDownloaderReceiver,
                    // so only the broadcast is sent.
                    if (isPendingDownload(fromURI)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromURI, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }

            // CANCELLED and ERROR only settle the counters; no event is broadcast for them.
            if ("com.obterio.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.obterio.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.obterio.app.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Writes "notfound_" followed by the name as true into the private preferences file
     * "AudioCacheService". apply() writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Static, so the field initializer can call it before onCreate runs. Every new map in this
     * class uses this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
