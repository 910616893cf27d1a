/*
 * Every call but getCacheDirectory names one item by its source URI: three calls return a boolean,
 * two tell whether it is tracked or cached, four change its flag, progress or status, and three
 * return its item, path or file name.
 */
package com.obterio.app;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService answers for a bound caller.
 */
public interface AudioCacheApi {
    boolean cacheFile(String fromURI);

    boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent intentOnSuccess);

    boolean deleteCacheFile(String fromURI);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromURI);

    boolean isTracked(String fromURI);

    boolean isCached(String fromURI);

    void setFlag(String fromURI, boolean flag);

    void setProgress(String fromURI, int progress);

    void setStatus(String fromURI, CacheItem.CacheItemStatus status);

    void setStatusWithProgress(String fromURI, int progress, CacheItem.CacheItemStatus status);

    String getFilePath(String fromURI);

    String getFileName(String fromURI);
}
