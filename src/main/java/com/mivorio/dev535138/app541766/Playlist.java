/*
 * Holds a station's track list and a current index, where -1 means none, and moves that index by
 * playback order and repeat mode. PlaylistExpander fills a track list from string arrays,
 * downloading m3u, pls or RSS entries and adding the tracks they name, and build copies the result
 * into a new Playlist. PlaylistLoader writes a playlist as JSON with its save time to a private
 * file and reads it back into a new Playlist. Both helpers keep a volatile state that another
 * thread can set to cancelled, and their loops check it before going on.
 */
package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, the current one and how playback moves through them. Built by
 * PlaylistExpander from the station's arrays, saved and read back by PlaylistLoader.
 */
public class Playlist {
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is the listener's next; COMPLETED is the end of a track, which repeats it under
     * ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    /** How long a saved playlist stays fresh by default. */
    public static final long MILLSECS_IN_1_DAY = 24 * 60 * 60 * 1000L;

    /** The owning screen's class name: every playlist of one station has the same id. */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** The folder of the playlist's asset tracks inside the app's assets. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, as the screens show it for this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Kept as passed, not copied; build and load each hand in a list of their own.
     */
    private final List<AudioItem> items;
    /**
     * Stays -1 until setCurrentIndex or advance picks a track; getCurrentItem returns null until
     * then.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether a station's arrays hold entries that are playlists or feeds to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks files, not types, so a shorter types array gives an empty type string for the
        // extra files.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(at(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared; a playlist is complete once built, so there is
     * nothing to prepare.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Any index outside 0..size-1, including -1, gives null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored and the current one is kept; for example 5 on a three-track
     * list leaves it as it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * -1 never counts as current, even while currentIndex is -1.
     */
    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track for which isSameAs holds.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri ends the loop at once and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the playback order. Returns false, staying put, at the end of
     * a sequential list that does not repeat.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        // An empty list never advances, whatever the mode.
        if (size == 0) {
            return false;
        }
        // When a track ends under ONE_TRACK the index stays, so the same track plays again; a
        // MANUAL next, or no current track, falls through to a normal move.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            // Draws from size-1 values and skips over the current index, so shuffle never picks
            // the same track twice in a row: with five tracks and current 2, draws 0..3 map to 0,
            // 1, 3, 4.
            int next = RANDOM.nextInt(size - 1);
            // With no current track (-1) the draw is used as it is.
            currentIndex = next >= currentIndex && currentIndex >= 0 ? next + 1 : next;
            return true;
        }
        // From -1 this moves to track 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // Past the last track, for example index 2 of three, ALL_TRACKS wraps to 0; OFF returns
        // false and keeps 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one; the first track wraps to the last only when
     * all tracks repeat.
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // From the first track, or from -1, ALL_TRACKS jumps to the last; an empty list returns
        // false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * The same playlist object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * A playlist of the same station, such as a reloaded or expanded copy of this one.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id matches no other, not even one whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    private static String at(String[] array, int index) {
        // Missing entries, from a null or shorter array, read as an empty string, so the station's
        // arrays may differ in length.
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * Builds a playlist from a station's arrays. Entries that are playlists (m3u, pls) or
     * feeds (RSS) are downloaded and replaced by the tracks they list.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while it works, then DONE or FAILED; cancel
         * can set CANCELLED at any time from another thread.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        /** The asset folder; it becomes the playlist's folder. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the running download and parse
         * loops.
         */
        private volatile State state = State.PENDING;

        /**
         * This constructor keeps nothing from the context; id and the other fields are set
         * directly.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Only a PENDING expander starts running, so tracks are added on the first call only; a
         * later call on a DONE, FAILED or CANCELLED expander adds nothing and returns it
         * unchanged.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The loop also ends as soon as state leaves RUNNING, after a failure or a cancel.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.of(at(types, i), files[i]);
                if (!type.isExpandable()) {
                    // Plain entries are added as they are, with the title and description at the
                    // same position.
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    String text = download(files[i]);
                    int before = items.size();
                    if (type == AudioItem.Type.FEED) {
                        parseFeed(text, files[i]);
                    } else {
                        parsePlaylist(text, files[i], at(titles, i), at(descriptions, i));
                    }
                    // An entry that yields no tracks fails the whole expansion, but not when a
                    // cancel made the parser stop early.
                    if (items.size() == before && state == State.RUNNING) {
                        throw new IOException("No tracks in " + files[i]);
                    }
                } catch (IOException | XmlPullParserException e) {
                    // Only a running expansion becomes FAILED, so a cancel that aborted the
                    // download stays CANCELLED.
                    if (state == State.RUNNING) {
                        state = State.FAILED;
                    }
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The playlist, or null when an entry could not be downloaded or read.
         */
        public Playlist build() {
            // One failed entry discards every track, including those added before it.
            if (state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.folder = path;
            playlist.source = source;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Can be called from another thread; download and parseFeed notice it at their next check
         * and stop.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * Any status other than 200 throws, and connecting and reading each time out after 15
         * seconds.
         */
        private String download(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel stops the transfer within one 8 KB
                    // chunk, as an InterruptedIOException that addTracks catches.
                    if (state != State.RUNNING) {
                        throw new InterruptedIOException("Cancelled");
                    }
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads an m3u or pls playlist. Entries of unknown length (-1) are live streams.
         */
        private void parsePlaylist(String text, String baseUrl, String defaultTitle, String description) throws IOException {
            // A text whose first non-blank characters are [playlist], in any case, is read as pls;
            // anything else is read as m3u.
            boolean pls = text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
            String entryTitle = null;
            boolean live = false;
            List<String[]> plsEntries = new ArrayList<>();
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    // pls keys are a word plus an entry number, such as File2 or Title2;
                    // lower-casing and removing the leading letters leaves 2, and keys without a
                    // number, such as NumberOfEntries or Version, are skipped.
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase(java.util.Locale.US) : "";
                    String number = key.replaceAll("^[a-z]+", "");
                    if (number.length() == 0 || !number.matches("\\d+")) {
                        continue;
                    }
                    int n = Integer.parseInt(number);
                    // Slots are made up to the number seen, each with length -1 until a Length key
                    // sets it, so File3 before File1 still lands in the third slot.
                    while (plsEntries.size() < n) {
                        plsEntries.add(new String[]{null, null, "-1"});
                    }
                    String[] entry = plsEntries.get(n - 1);
                    String value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) {
                        entry[0] = value;
                    } else if (key.startsWith("title")) {
                        entry[1] = value;
                    } else if (key.startsWith("length")) {
                        entry[2] = value;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    // For #EXTINF:-1,Radio One the duration -1 starts with a minus, so the next
                    // location line becomes a live stream titled Radio One.
                    int comma = line.indexOf(',');
                    live = line.substring(8, comma > 0 ? comma : line.length()).trim().startsWith("-");
                    entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Each non-comment line is a track; the title and live flag from the #EXTINF
                    // before it apply to this line only and are then reset.
                    addEntry(baseUrl, line, entryTitle != null ? entryTitle : defaultTitle, description, live);
                    entryTitle = null;
                    live = false;
                }
            }
            // pls tracks are added after all lines are read, in entry-number order, and entries
            // without a File key are left out.
            for (String[] entry : plsEntries) {
                if (entry[0] != null) {
                    addEntry(baseUrl, entry[0], entry[1] != null ? entry[1] : defaultTitle, description, entry[2].startsWith("-"));
                }
            }
        }

        private void addEntry(String baseUrl, String location, String title, String description, boolean live) throws IOException {
            String uri;
            try {
                // Relative locations resolve against the playlist's own URL: song.mp3 in a
                // playlist at /lists/a.m3u becomes /lists/song.mp3 on the same host.
                uri = new URL(new URL(baseUrl), location).toURI().toString();
            } catch (java.net.URISyntaxException e) {
                throw new IOException("Not a playlist entry: " + location, e);
            }
            // Entries marked live become streams; every other entry becomes a file.
            items.add(new AudioItem(uri, title, description, live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
        }

        /**
         * Reads an RSS feed: each item with an enclosure becomes a track; the channel's title
         * is its album and the author its artist.
         */
        private void parseFeed(String text, String baseUrl) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String channelTitle = "";
            String channelAuthor = "";
            AudioItem item = null;
            boolean rss = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (state != State.RUNNING) {
                    return;
                }
                String name = parser.getName();
                // Namespace prefixes are dropped, so itunes:author is read as author.
                name = name == null ? null : name.substring(name.indexOf(':') + 1);
                if (event == XmlPullParser.START_TAG) {
                    // A document is accepted only if an rss element appears anywhere in it, which
                    // is checked once parsing ends.
                    rss |= "rss".equals(name);
                    if ("item".equals(name)) {
                        // Each item starts with the channel's title and author, which the item's
                        // own title and author then replace.
                        item = new AudioItem(null, "", "", AudioItem.Type.FILE);
                        item.album = channelTitle;
                        item.artist = channelAuthor;
                    } else if ("enclosure".equals(name) && item != null) {
                        item.uri = new URL(new URL(baseUrl), parser.getAttributeValue(null, "url")).toString();
                    } else if ("title".equals(name) || "description".equals(name) || "author".equals(name) || "pubDate".equals(name)) {
                        String value = parser.nextText().trim();
                        // Only the first title outside an item becomes the channel's title, so a
                        // later one, such as an image's, does not replace it.
                        if (item == null && "title".equals(name) && channelTitle.isEmpty()) {
                            channelTitle = value;
                        } else if (item == null && "author".equals(name)) {
                            channelAuthor = value;
                        } else if (item != null && "title".equals(name)) {
                            item.title = value;
                        } else if (item != null && "description".equals(name)) {
                            item.description = value;
                        } else if (item != null && "author".equals(name)) {
                            item.artist = value;
                        } else if (item != null && "pubDate".equals(name)) {
                            // Keeps only a standalone four-digit group of the date, the year; a
                            // date with no such group is kept whole.
                            item.year = value.replaceAll(".*\\b(\\d{4})\\b.*", "$1");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Items with no enclosure URL are dropped.
                    if (item != null && item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            // A document without an rss element fails even if items were read, and addTracks then
            // fails the whole expansion.
            if (!rss) {
                throw new IOException("Not an RSS feed: " + baseUrl);
            }
        }
    }

    /**
     * Saves a playlist to a file in the app's storage and reads it back, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; begin and finish never
         * overwrite that value.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        /**
         * Null until load succeeds, unless it was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            begin(LoaderState.LOADING);
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops early once state leaves LOADING, and the method then returns
                // without parsing.
                for (int n; (n = in.read(buffer)) != -1 && state == LoaderState.LOADING; ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
            if (state != LoaderState.LOADING) {
                return;
            }
            // A missing required key (uri, type, items, playbackOrder, repeatMode, timestamp)
            // throws JSONException, and an unknown enum name throws IllegalArgumentException; both
            // mark FAILED and surface as IOException.
            try {
                JSONObject json = new JSONObject(text);
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    // optString without a fallback gives an empty string for a missing key, so a
                    // track field that was null when saved reads back as empty.
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    item.image = o.optString("image");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                // The null fallback keeps a playlist field null when save left it out, since put
                // with a null value stores nothing.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.folder = json.optString("folder", null);
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing index, or one out of range for the tracks read, leaves currentIndex at
                // -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        /**
         * Returns the loaded playlist, or the one given to the constructor, and null before
         * either; the context is not used.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * playlist must already be set, by the constructor or by an earlier load.
         */
        public void save(Context context, String filename) throws IOException {
            begin(LoaderState.SAVING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("image", item.image));
                }
                // The save time is written into the file, and load reads it back into timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author).put("link", playlist.link).put("folder", playlist.folder)
                        .put("playbackOrder", playlist.playbackOrder.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            }
        }

        /**
         * Moves to LOADING or SAVING unless the loader is already cancelled.
         */
        private void begin(LoaderState running) {
            if (state != LoaderState.CANCELLED) {
                state = running;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
