package com.obterio.app;

/**
 * One tracked URI of an AudioCacheMap: where its file is, how far it got and whether it is cached.
 */
public class CacheItem {
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    /** Set when the file has been downloaded, cleared when it is deleted. */
    public boolean cached;

    /**
     * A new instance on each call, so changing it alters no shared or tracked item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
