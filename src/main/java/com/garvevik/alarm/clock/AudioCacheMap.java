/*
 * Keeps cache entries keyed by address in an insertion-ordered LinkedHashMap whose
 * removeEldestEntry trims it back to capacity; every access locks on the map object. Setters go
 * through itemFor, which creates a missing entry, so setting anything on a new key can push out
 * the eldest one. Only status changes are reported, to itemListener, after the lock is released.
 * save and load round-trip the whole map as a JSON array of key, path, size, saved flag and status
 * name.
 */
package com.garvevik.alarm.clock;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: address to item, holding at most capacity items. When one more is added the
 * eldest goes, its file is deleted and the EvictionListener is told. Saved to and loaded from an
 * index file as JSON.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String filePath, boolean fileDeleted);
    }

    /**
     * No cache: with no room, anything put in leaves at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile EvictionListener evictionListener;
    volatile CacheListener.ItemStatusListener itemListener;
    private final int capacity;
    /**
     * Insertion order, not access order, so reading an entry never protects it: with capacity 2,
     * adding a third new key removes the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            // Deletion and the listener call happen together, and only for a non-empty path that
            // exists while a listener is set. The entry leaves the map in every case once size
            // exceeds capacity.
            File file = new File(eldest.getValue().fileName);
            if (eldest.getValue().fileName.length() > 0 && file.exists() && evictionListener != null) {
                evictionListener.onEvicted(eldest.getKey(), file.getPath(), file.delete());
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Callers must hold the lock. Inserting an unknown key may evict the eldest entry.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * An unknown key yields CacheItem.empty() without adding an entry, so reads never cause
     * eviction.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the address has a saved file.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Setting the same status again returns early and notifies no one. The listener is copied to a
     * local and called after the lock is released, so listener code never runs while the map is
     * locked.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        CacheListener.ItemStatusListener listener = itemListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Sets the status with the size reached.
     */
    public void setStatusAt(String key, int size, CacheItem.Status status) {
        // Size is written first, so a listener reacting to the new status already sees it.
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setFlag(String key, boolean saved) {
        itemFor(key).saved = saved;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public synchronized String getPath(String key) {
        return getItem(key).fileName;
    }

    public String getName(String key) {
        return AudioCacheService.fileNameOf(getPath(key));
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvevik.alarm.clock/cache/audio").getPath();
    }

    /**
     * A path in the cache folder named after the address's file name, e.g. "http://h/a/b.mp3"
     * gives ".../1f2e3d_b.mp3"; the hash keeps two addresses with one file name apart.
     */
    public String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this one is taken,
        // so the two locks are never held together. The copy shares the CacheItem objects rather
        // than cloning them, and adding entries here can evict this map's eldest ones.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Runs under the lock, so the file is a consistent snapshot. FileOutputStream replaces any
     * earlier contents, and JSON failures surface as IOException, like write failures.
     */
    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.fileName)
                        .put("size", item.size).put("saved", item.saved).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items of an index file; throws IOException when it is not one.
     */
    synchronized void load(File file) throws IOException {
        String text;
        try (InputStream in = new FileInputStream(file)) {
            text = Streams.readText(in);
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // itemFor updates a key that is already present and appends a new one, so loading
                // merges into existing contents; past capacity, entries are evicted as they are
                // read.
                CacheItem item = itemFor(o.getString("key"));
                item.fileName = o.getString("path");
                item.size = o.getInt("size");
                item.saved = o.getBoolean("saved");
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException. Entries read
            // before a bad one stay in the map.
            throw new IOException("Not a cache index: " + file, e);
        }
    }
}
