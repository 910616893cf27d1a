/*
 * Items sit in an insertion-ordered LinkedHashMap, so the first entry is always the oldest. Every
 * setter goes through item(), which creates a missing entry and then trims, so setting anything on
 * an unknown key starts tracking it. All item state is guarded by the map's own monitor, while
 * setStatus calls the status listener after releasing it. write and read round-trip the folder and
 * the items as one JSON object, and the two static JSON helpers are also used by Playlist.Loader.
 */
package com.obterio.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by URI, oldest first. Holding more than its size drops
 * the oldest item and deletes its file. The files live in one folder, by default one under
 * java.io.tmpdir (no Context is handed in).
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With size 0 this map never keeps anything: a setter creates the item, and trim removes it at
     * once because 1 > 0; its path is still "", so no file is touched.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public MapListener mapListener;

    private final int size;
    /**
     * read replaces this default with the folder stored in the file.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * Re-putting a key that is already present keeps its old position, so only newly tracked keys
     * count as newest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, MapListener mapListener) {
        this.size = size;
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // The isTracked check comes first, so items.get is only read for a present key and cannot
        // yield null here.
        return isTracked(key) && items.get(key).cached;
    }

    public synchronized CacheItem getItem(String key) {
        // An untracked key gets a fresh item that is not stored, so changing it does not reach the
        // map, and its path is "".
        return isTracked(key) ? items.get(key) : CacheItem.empty();
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        // For an untracked key the path is "", so the name is "" too.
        return new File(getFilePath(key)).getName();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A new path in the folder for the key's file, keeping the extension of the URI's last part.
     */
    public String getTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // For "song.mp3" the dot is at 4, giving "<random UUID>.mp3"; a last part with no dot
        // gives a bare UUID.
        return new File(directory, UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs outside the lock, so its callback never holds this map's monitor.
        if (statusListener != null) statusListener.setStatus(key, status);
    }

    public void setStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        // Progress is stored before the status is set, so a listener told of the status can
        // already read the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Folds the other map's items into this one; an item of the other map replaces this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll stores the other map's CacheItem objects themselves, so both maps then share
            // those items.
            items.putAll(other.items);
        }
        // Merged items may push the count past size, so the oldest are dropped and their files
        // handled as in trim.
        trim();
    }

    /** Gives the key's item, tracking a new one (and dropping the oldest past the size). */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.put(key, item = new CacheItem());
            // Trimming after the put can drop the new item itself when size is 0.
            trim();
        }
        return item;
    }

    private void trim() {
        // Example with size 2 holding a and b: tracking c makes 3 > 2, so a is removed while b and
        // c stay.
        while (items.size() > size) {
            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            File file = new File(entry.getValue().path);
            // The file is deleted only when the path is non-empty, the file exists and a
            // mapListener is set, because delete is called as the listener's argument.
            if (entry.getValue().path.length() > 0 && file.exists() && mapListener != null) {
                mapListener.onFileDeleted(entry.getKey(), file.getPath(), file.delete());
            }
        }
    }

    public synchronized void write(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Items are written in map order, oldest first, so read rebuilds the same order;
                // status is stored by enum name.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress).put("cached", item.cached));
            }
            writeJson(file, new JSONObject().put("directory", directory).put("items", array));
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap read(File file, int size) throws IOException {
        try {
            JSONObject json = readJson(file);
            // No listener is set, so items trimmed while reading drop out of the map without their
            // files being deleted.
            AudioCacheMap map = new AudioCacheMap(size, null);
            map.directory = json.getString("directory");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // item() inserts in file order and trims, so a file with more items than size
                // keeps only the newest; a repeated key keeps its first position but takes the
                // later fields.
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below and wrapped.
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.cached = object.getBoolean("cached");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Throws FileNotFoundException when the file is absent. */
    static JSONObject readJson(File file) throws IOException, JSONException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the file's length and readFully fills it completely, so the
            // whole file is decoded as UTF-8 at once.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    static void writeJson(File file, JSONObject json) throws IOException {
        // FileOutputStream truncates an existing file, so each write replaces its whole content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
