package com.obterio.app;

/**
 * Told of every status that an AudioCacheMap item is given.
 */
public interface StatusListener {
    /**
     * Receives the item's key with each status the item is given.
     */
    void setStatus(String key, CacheItem.CacheItemStatus status);
}
