/*
 * Keeps one CacheItem per url in a ConcurrentHashMap and stores them all as one JSON object keyed
 * by url, with state, pinned, fileName and progress in each value. Setters create a missing entry
 * through entry(), while getters fall back to CacheItem.empty() and never add one, so reading an
 * unknown url leaves isTracked false. Of the setters, only setState notifies statusListener. read
 * and write define the file format that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * share.
 */
package com.mivorio.dev781143.app1025426;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by track url. Cached files live under cacheDir, which
 * MivorioApplication sets to a folder of the app's cache dir.
 */
public final class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDeleteResult(String url, String path, boolean result);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, and so shared by every map; makePath builds all cache paths under it.
     */
    static String cacheDir = "";

    /**
     * Called after each setState, with the url and its new state.
     */
    public StatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    /**
     * A ConcurrentHashMap throws on a null key. getItem and isTracked check for null first;
     * entry() does not.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Finds or creates the url's entry. Every setter goes through it, so setting any field makes
     * the url tracked.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so after a merge both maps hold the same CacheItem objects and
        // a change through one shows in the other.
        items.putAll(other.items);
    }

    public boolean isTracked(String url) {
        return url != null && items.containsKey(url);
    }

    public void setState(String url, CacheItem.CacheState state) {
        entry(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public CacheItem.CacheState getState(String url) {
        // An unknown url gives the state of the empty item.
        return getItem(url).state;
    }

    public void setPinned(String url, boolean pinned) {
        entry(url).pinned = pinned;
    }

    /** A url is cached while its file is pinned and has a path. */
    public boolean isCached(String url) {
        CacheItem item = getItem(url);
        // For example, an entry that is pinned but has an empty fileName is not cached; neither is
        // an unpinned entry with a path.
        return item.pinned && item.fileName.length() > 0;
    }

    public String getPath(String url) {
        return getItem(url).fileName;
    }

    public void setPath(String url, String path) {
        entry(url).fileName = path;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /** A file name from the url, prefixed by its hash so that equal names of other urls differ. */
    public String makePath(String url) {
        // For example, ".../song.mp3" becomes cacheDir + "/" + the hex of the url's hashCode +
        // "_song.mp3", so two urls ending in the same name get different files.
        return new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    public CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        // Unknown or null urls get a value from CacheItem.empty(), which is never stored in the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * Overwrites the whole file with the current entries. The stream is closed even if the write
     * fails, and a JSONException is wrapped so callers handle only IOException.
     */
    void write(File file) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // The state is stored by enum name and read back with valueOf, so renaming a
                // CacheState constant makes older files fail to load.
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A whole UTF-8 file; also the playlist files' reader. */
    static String readText(File file) throws IOException {
        // The whole file is read into memory in one array sized from its length; readFully throws
        // if the file turns out shorter than that.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new String(data, "UTF-8");
    }

    static AudioCacheMap read(File file) throws IOException {
        // The new map has no delete callback and no status listener; callers that need them set
        // them afterwards.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(readText(file));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String url = keys.next();
                JSONObject o = json.getJSONObject(url);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.pinned = o.getBoolean("pinned");
                item.fileName = o.getString("fileName");
                item.progress = o.getInt("progress");
                map.items.put(url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
