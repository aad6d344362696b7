/*
 * Models a screen's ordered tracks together with a current index and the repeat and shuffle modes
 * that steer next and previous. PlaylistBuilder collects entries from resources or string arrays
 * and expands each feed entry by downloading and parsing its XML; build then copies the collected
 * tracks into a new Playlist. PlaylistLoader writes a playlist as one JSON object in the app's
 * files dir. Reading it back takes two steps: load parses the file and records its saved time,
 * then read turns that JSON into a Playlist, so read needs a successful load first. The random
 * generator used by shuffle is static and shared by all playlists.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. Asset
 * tracks live under assets/folder/, where folder is the first part of the id.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next; COMPLETED is the end of a track, where repeat modes apply. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist's shuffle; prepare swaps in a new generator.
     */
    private static Random random = new Random();

    public String id;
    public String ownerId;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public String artist;
    public String album;
    public String folder;
    /** The entries the playlist was built from, before feeds were expanded. */
    public String[] files, titles, types;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Stored by reference: the constructor keeps the list it is given, and build passes it a fresh
     * copy.
     */
    private final List<AudioItem> items;
    /**
     * Play order for SHUFFLE, as item indices. It is built when first needed and rebuilt when its
     * length no longer matches the items.
     */
    private List<Integer> shuffleOrder;
    /**
     * -1 means no current track. setCurrentIndex keeps this either -1 or a valid index.
     */
    private int current = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // The folder is the id's text before the first slash: an id like rock/7 gives rock, an id
        // with no slash is its own folder, and a null id gives an empty folder.
        folder = id == null ? "" : id.split("/")[0];
    }

    /** Starts a new shuffle sequence for the shuffles that follow. */
    public static void prepare() {
        random = new Random();
    }

    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked, and the first FEED type found returns
        // true.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even when both references point to the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean refersTo(Object other) {
        return this == other;
    }

    public boolean isIdentical(Playlist other) {
        // Identity, not id equality; isSamePlaylist compares ids.
        return refersTo(other);
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // An index out of range, such as 5 on a three-track list, clears the current track instead
        // of throwing.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return get(current);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false even when no track is current.
        return index != -1 && index == current;
    }

    public String getFileKey(int index) {
        AudioItem item = get(index);
        return item == null ? null : item.file;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first item that matches wins when there are duplicates.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOf(String file) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison of the file strings; the first hit wins.
            if (items.get(i).file.equals(file)) return i;
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        // The current track is moved to the front, so the new order starts where playback is. For
        // example, items 0 to 3 with current 2 might shuffle to [3,0,2,1] and then become
        // [2,3,0,1].
        if (current != -1) {
            shuffleOrder.remove(Integer.valueOf(current));
            shuffleOrder.add(0, current);
        }
    }

    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reshuffling after the item count changes also puts the current track first again.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        // The sequential order is rebuilt on every call as 0 to size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track of the play order. At a track's end ONE_TRACK replays it, and past
     * the last track only ALL_TRACKS wraps: otherwise there is no current track. A manual next
     * always wraps.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) return;
        boolean completed = reason == AdvanceReason.COMPLETED;
        // At a track's end, repeat-one leaves current unchanged so the same track plays again. A
        // manual next skips this check.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && current != -1) return;
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so position 0 starts at the head of the order.
        int position = order.indexOf(current) + 1;
        if (position >= order.size()) {
            // Past the end, a manual next or ALL_TRACKS wraps to the first of the order, and
            // otherwise no track is current. For example, with 3 tracks, current 2, repeat OFF and
            // reason COMPLETED, position 3 becomes -1.
            position = !completed || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        current = position == -1 ? -1 : order.get(position);
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        List<Integer> order = order();
        // With no current track, position is -2, so the step goes to the last track, as it would
        // from the first.
        int position = order.indexOf(current) - 1;
        current = order.get(position < 0 ? order.size() - 1 : position);
    }

    /**
     * Builds a playlist from track entries (files, titles, descriptions, types). setEntries
     * expands each feed entry into the feed's episodes, fetched over HTTP; cancel stops it.
     */
    public static final class PlaylistBuilder {
        public String uniqueId;
        public String ownerId;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String artist;
        public String album;
        public String[] files, titles, types;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending is true until setEntries starts, and active is true only while setEntries runs.
         * Both are volatile so another thread can poll them during a long feed download.
         */
        private volatile boolean pending = true;
        private volatile boolean active;
        /**
         * Set by cancel from any thread. setEntries checks it before each entry, and addFeed
         * checks it between XML events.
         */
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            uniqueId = id;
            this.title = title;
        }

        /** Adds the entries of four string-array resources as they are, feeds unexpanded. */
        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            types = res.getStringArray(typesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            // titles, descriptions and types must each be at least as long as files; a shorter
            // array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending turns false at once, so even a call with no entries counts as started.
            pending = false;
            active = true;
            this.files = files;
            this.titles = titles;
            this.types = types;
            try {
                // Cancelling stops at the next entry, and items added before that stay in the
                // list.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                // Cleared in finally, so an entry that throws cannot leave the builder reported as
                // active.
                active = false;
            }
            return this;
        }

        /** The feed's items with an enclosure become remote tracks; a feed that fails adds none. */
        private void addFeed(String url) {
            try {
                // This blocks on the network, so setEntries must run off the main thread when any
                // entry is a feed.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    String itemTitle = "", itemDescription = "", enclosure = null, text = "";
                    boolean inItem = false, inImage = false;
                    // The loop also stops at the next event once cancel is called, keeping the
                    // episodes already added.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Resetting at each start tag makes an element's value the last
                            // trimmed text seen since its own start tag.
                            text = "";
                            if ("item".equals(name)) {
                                inItem = true;
                                // A new item clears the title, description and enclosure, so no
                                // value carries over from the previous episode.
                                itemTitle = itemDescription = "";
                                enclosure = null;
                            } else if ("image".equals(name)) {
                                inImage = true;
                            } else if (inItem && "enclosure".equals(name)) {
                                // Only the url attribute of an enclosure inside an item is kept; a
                                // later enclosure in the same item replaces it.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText().trim();
                        } else if (event == XmlPullParser.END_TAG) {
                            if ("item".equals(name)) {
                                inItem = false;
                                // An item without an enclosure adds no track.
                                if (enclosure != null) {
                                    items.add(new AudioItem(itemTitle, itemDescription, enclosure, AudioItem.TrackType.REMOTE));
                                }
                            } else if ("image".equals(name)) {
                                inImage = false;
                            } else if (inItem && "title".equals(name)) {
                                itemTitle = text;
                            } else if (inItem && "description".equals(name)) {
                                itemDescription = text;
                            } else if (inImage && "url".equals(name) && imageUrl == null) {
                                imageUrl = text;
                            }
                        }
                    }
                } finally {
                    // The stream is closed and the connection dropped whether or not parsing
                    // succeeds.
                    in.close();
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // A network or parse failure ends only this feed. Episodes added before the
                // failure stay, and the remaining entries still run.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // The list is copied, so later changes to this builder's items leave the built
            // playlist alone. The three entry arrays are passed by reference.
            Playlist playlist = new Playlist(uniqueId, new ArrayList<>(items));
            playlist.ownerId = ownerId;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.files = files;
            playlist.titles = titles;
            playlist.types = types;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The built playlist starts with no current track.
            return playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isActive() {
            return active;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. lastModified is the time the
     * file was saved.
     */
    public static final class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, DONE, INVALID, CANCELLED }

        /**
         * Volatile so another thread can watch progress. Once the state is CANCELLED, setState
         * leaves it in place.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long lastModified;
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            // A cancellation set from outside is never overwritten by the load or save steps.
            if (state != LoaderState.CANCELLED) state = newState;
        }

        /** Throws FileNotFoundException when there is no such file; an unreadable one is invalid. */
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            File file = context.getFileStreamPath(filename);
            // A missing file ends as DONE rather than INVALID, and the exception tells the caller
            // there was nothing to load.
            if (!file.exists()) {
                setState(LoaderState.DONE);
                throw new FileNotFoundException(file.getPath());
            }
            String text = AudioCacheMap.readText(file);
            try {
                json = new JSONObject(text);
                // A file without a numeric saved field counts as invalid, just like malformed
                // JSON.
                lastModified = json.getLong("saved");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.INVALID);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isInvalid() {
            return state == LoaderState.INVALID;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Needs a load that reached DONE, since that load holds the parsed JSON this reads.
         */
        public Playlist read(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("title"), o.getString("description"), o.getString("file"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = o.getString("album");
                    item.artist = o.getString("artist");
                    item.year = o.getString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(json.getString("id"), items);
                // These playlist fields are optional and come back null when absent, while the id,
                // the modes and current are required.
                p.ownerId = json.optString("ownerId", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.artist = json.optString("artist", null);
                p.album = json.optString("album", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Going through setCurrentIndex turns a saved index beyond the loaded items into
                // -1.
                p.setCurrentIndex(json.getInt("current"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            try {
                JSONArray array = new JSONArray();
                // Needs the playlist passed to the constructor; a loader built with no argument
                // can only load and read.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("file", item.file).put("type", item.type.name()).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year));
                }
                // In org.json, put with a null value removes the key, so null playlist fields are
                // left out of the file and read returns them as null. saved is the write time that
                // load later exposes as lastModified.
                JSONObject o = new JSONObject().put("saved", System.currentTimeMillis()).put("id", playlist.id)
                        .put("ownerId", playlist.ownerId).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link).put("artist", playlist.artist)
                        .put("album", playlist.album).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("current", playlist.current)
                        .put("items", array);
                // Overwrites any existing file of that name in the app's private files dir.
                OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the bytes are written and the stream is closed.
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
