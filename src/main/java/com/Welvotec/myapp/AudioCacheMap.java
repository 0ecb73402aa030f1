/*
 * Tracks download state per track URL for one cache file. It saves that state in a binary layout:
 * a count, then for each item its key, state name, downloaded flag, file path and progress. The
 * LinkedHashMap keeps insertion order, so eviction removes the earliest-added key, and write()
 * stores items in that order so read() restores it. Setters create missing items through item(),
 * which is also the point where a put can evict. State setters write under the lock and notify
 * afterwards.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by key (the track's URL). It holds at most capacity items:
 * adding one more drops the oldest and deletes its downloaded file. Downloads go to one directory
 * on external storage. The screens' sync tasks and the helper services use a map from other
 * threads, so every access is synchronized, and the status listener is called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Stands for "no map"; never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // A download is written to its file path plus this suffix until it is complete
    static final String TEMP_SUFFIX = ".part";

    /**
     * Called only when an evicted item's file existed on disk; deleted is the result of
     * File.delete. It runs from removeEldestEntry while the map's lock is held, so it must not
     * wait on another thread that needs this map.
     */
    public interface FileDeletedListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * notifyStatus reads this once into a local per call, so replacing it between the null check
     * and the call cannot cause a NullPointerException.
     */
    AudioCacheApi.StatusListener statusListener;
    FileDeletedListener fileDeletedListener;

    /**
     * Fixed at construction: the most items kept after any put.
     */
    private final int capacity;
    /**
     * Uses default insertion order: get() and re-putting an existing key do not move it, so the
     * eldest entry is always the key added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put. For example, with capacity 3, adding a fourth key makes size
            // 4, so the first key is dropped.
            if (size() <= capacity) {
                return false;
            }
            String path = eldest.getValue().filePath;
            // An empty path means no file was ever assigned. A recorded path with no file on disk
            // just drops the entry.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                FileDeletedListener listener = fileDeletedListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), path, deleted);
                }
            }
            // The entry goes even when the file could not be deleted; only the listener learns of
            // that failure.
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeletedListener listener) {
        this.capacity = capacity;
        fileDeletedListener = listener;
    }

    // The key's item, added when absent
    private CacheItem item(String key) {
        // Not synchronized itself. Every caller holds the lock, except read(), which fills a map
        // no other thread can see yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the key's item, or an empty item when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is not added here, unlike with the setters.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // "Cached" means the pinned flag, not state DOWNLOADED. The two are set separately, as
        // AudioCacheUpdater does.
        return item != null && item.pinned;
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // An empty string, never null, for an unknown key.
        return item != null ? item.filePath : "";
    }

    public String getTempPath(String key) {
        String path = getFilePath(key);
        // An empty path gives an empty temp path, so callers test the length rather than null. For
        // example ".../AudioCache/a.mp3" becomes ".../AudioCache/a.mp3.part".
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        // Built on every call; the directory is not created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache directory named after the URL's last segment, made unique when another
     * item already uses that name.
     */
    public synchronized String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Any character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so "my song.mp3" gives "my_song.mp3". A URL with no path falls back to
        // "audio".
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        String path = new File(getDirectory(), name).getPath();
        // Clashes are checked only against other keys' recorded paths, not against files on disk.
        // On a clash the name gets the key's hashCode in hex and an underscore as a prefix. The
        // result is not stored; callers pass it to setFilePath.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(path)) {
                return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
            }
        }
        return path;
    }

    public synchronized void setFilePath(String key, String path) {
        // Creates the item when absent, which may evict the eldest item.
        item(key).filePath = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setState(String key, CacheItem.State state) {
        // The lock covers only the write. The listener runs afterwards, so it sees the new state
        // and may call back into the map.
        synchronized (this) {
            item(key).state = state;
        }
        notifyStatus(key, state);
    }

    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.State state) {
        // Copied to a local so a concurrent change to null between the check and the call is
        // harmless.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Copies other's items into this map. Where both hold a key, other's item wins, unless only
     * this map's item records a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Snapshots other's entries under other's lock, then merges under this lock. Never holding
        // both locks at once avoids a deadlock when two maps merge into each other.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Cases: key absent here, copied; other's item downloaded, copied; neither
                // downloaded, copied; only this one downloaded, kept. New keys go to the end and
                // can evict this map's oldest items.
                if (mine == null || entry.getValue().pinned || !mine.pinned) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Reads the cache file fileName from the app's files directory; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A count of zero or less reads no items. A state name that CacheItem.State does not
            // have throws IllegalArgumentException, which AudioCacheLoader reports as ERROR.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes this map to the cache file fileName in the app's files directory.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any old file. The field order must match read() exactly.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
        } finally {
            // close flushes the buffer, so a write error can surface here and reach the caller.
            out.close();
        }
    }
}
