/*
 * Exercises AudioCacheMap on its own, without Android. One test merges two maps and checks which
 * status and flag win. The other writes a map to a JSON file and reads it back at two capacities,
 * to see the eviction and that each stored field survives.
 */
package com.obterio.app;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioCacheMapTest {
    @Test
    public void mergeAddsTheOtherItemsAndTakesTheirState() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("both", CacheItem.CacheItemStatus.QUEUED);
        map.setStatus("mine", CacheItem.CacheItemStatus.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.CacheItemStatus.DOWNLOADED);
        other.setFlag("both", true);
        other.setStatus("theirs", CacheItem.CacheItemStatus.READY);
        // After the merge, the key held by both maps takes the other map's DOWNLOADED status and
        // its cached flag. Keys found in only one of the maps are both kept.
        map.merge(other);
        assertTrue(map.isCached("both"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, map.getItem("both").status);
        assertTrue(map.isTracked("mine"));
        assertTrue(map.isTracked("theirs"));
    }

    @Test
    public void writtenMapReadsBackWithEveryItemInOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The temporary path must lie inside the map's directory and keep the .mp3 extension of
        // the URL it was made from.
        String path = map.getTempPath("http://host/song.mp3");
        assertTrue(path.startsWith(map.getDirectory()) && path.endsWith(".mp3"));
        map.setPath("song", path);
        map.setStatus("song", 70, CacheItem.CacheItemStatus.DOWNLOADING);
        map.setFlag("song", true);
        map.setStatus("later", CacheItem.CacheItemStatus.ERROR);
        File file = File.createTempFile("cache", ".json");
        map.write(file);

        // Read into a map of size 1, the older item is dropped
        AudioCacheMap read = AudioCacheMap.read(file, 1);
        assertFalse(read.isTracked("song"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, read.getItem("later").status);
        // With room for ten items, the path, the file name taken from that path, progress 70, the
        // cached flag and the DOWNLOADING status all come back.
        read = AudioCacheMap.read(file, 10);
        assertEquals(path, read.getFilePath("song"));
        assertEquals(new File(path).getName(), read.getFileName("song"));
        assertEquals(70, read.getItem("song").progress);
        assertTrue(read.isCached("song"));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, read.getItem("song").status);
    }
}
