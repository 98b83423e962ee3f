/*
 * Holds one activity's tracks with a current index, play mode, repeat mode and an optional shuffle
 * order, and steps through them with advance() and previous(). PlaylistExpander builds a Playlist
 * from parallel resource arrays: setTracks keeps every entry, while expand() runs on a caller's
 * thread, downloads each remote M3U or PLS entry and lists its streams in its place, and can be
 * stopped from another thread through cancel(). PlaylistFile saves a playlist as one UTF-8 JSON
 * object and reads it back; the Playlist(PlaylistFile, Context) constructor then takes over what
 * read() produced. Both helpers keep a volatile state that other threads may set to CANCELLED, and
 * build() or read() then yields no playlist.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one activity's playlist, with its play order (sequential or shuffled), repeat mode
 * and current track. Built by PlaylistExpander from the track arrays, or read back by PlaylistFile.
 */
public class Playlist
{
    /**
     * Track type values, compared ignoring case after trimming; any other type is a plain non-live
     * file.
     */
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: a track ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    String name;
    String playlistId;
    String activityClassName;
    /** Assets sub-folder of the bundled tracks: playlistId up to its last '/'. */
    String folder;
    String producerId;
    String descriptionPrefix;
    String titlePrefix;
    String albumTitle;
    PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    RepeatMode repeat = RepeatMode.OFF;
    PlaylistExpander.ExpandState expandState;
    /**
     * Item positions are the indexes used by currentIndex and shuffleOrder.
     */
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size()-1 when in use; it is not saved, so a read-back shuffled playlist
     * draws a new one.
     */
    ArrayList<Integer> shuffleOrder;
    /**
     * Not saved to JSON or copied by the file constructor, so a read-back playlist starts as
     * Stopped.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the items were expanded, in System.currentTimeMillis() time; 0 when never. */
    long timestamp;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Takes over everything the file read; the context is not needed for that.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        // The items and shuffleOrder lists below are the same list objects as the file's playlist,
        // not copies.
        Playlist source = file.playlist;

        name = source.name;
        playlistId = source.playlistId;
        activityClassName = source.activityClassName;
        folder = source.folder;
        producerId = source.producerId;
        descriptionPrefix = source.descriptionPrefix;
        titlePrefix = source.titlePrefix;
        albumTitle = source.albumTitle;
        mode = source.mode;
        expandMode = source.expandMode;
        repeat = source.repeat;
        expandState = source.expandState;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        currentIndex = source.currentIndex;
        // The timestamp comes from the file, because fromJson stores the saved time on
        // PlaylistFile and leaves the playlist's own timestamp at 0.
        timestamp = file.timestamp;
    }

    /**
     * Playlists hold no shared state that needs setting up before they are compared, so there is
     * nothing to do here.
     */
    static void prepare()
    {
    }

    /**
     * True when the track types array holds a remote playlist, which must be fetched and expanded.
     */
    static boolean isExpandable(Context context)
    {
        // Example: an entry " Playlist " trims to "Playlist" and matches ignoring case.
        for (String type : context.getResources().getStringArray(R.array.Audio450348_track_types)) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    static String folderOf(String playlistId)
    {
        if (playlistId == null) {
            return null;
        }
        int slash = playlistId.lastIndexOf('/');

        // Examples: "rock/metal/list" gives "rock/metal"; "list" with no slash gives "".
        return slash >= 0 ? playlistId.substring(0, slash) : "";
    }

    int size()
    {
        // A null item list counts as empty, so every index check fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0  &&  index < size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);

        return item != null ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track (-1).
     */
    void setCurrentIndex(int index)
    {
        // Example: with 3 items, setCurrentIndex(5) or setCurrentIndex(-2) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index)
    {
        // Guards the -1 case: isCurrentIndex(-1) is false even when no track is current.
        return index == currentIndex  &&  isValidIndex(index);
    }

    /**
     * The same playlist of the same activity, whatever its tracks and modes.
     */
    boolean matches(Playlist other)
    {
        // Objects.equals lets two null ids match each other.
        return other != null  &&  Objects.equals(playlistId, other.playlistId)
            &&  Objects.equals(activityClassName, other.activityClassName);
    }

    void shuffle()
    {
        ArrayList<Integer> order = new ArrayList<>();

        for (int i = 0;  i < size();  i++) {
            order.add(i);
        }
        // Each call draws a new random order of all current items.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Item indexes in play order. A shuffled playlist without a shuffle order for all its items
     * gets a new one.
     */
    private List<Integer> playOrder()
    {
        if (mode == PlaylistMode.SHUFFLE) {
            // A missing order, or one drawn for a different item count, is redrawn; e.g. an order
            // of 3 indexes for 4 items would never reach item 3.
            if (shuffleOrder == null  ||  shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential play order is the identity 0, 1, …, size()-1, built fresh on each call.
        ArrayList<Integer> order = new ArrayList<>();

        for (int i = 0;  i < size();  i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. When a track ended (AUTOMATIC),
     * ONE_TRACK repeats it, OFF stops after the last (-1, current index unchanged) and ALL_TRACKS
     * wraps; MANUAL always wraps.
     */
    int advance(AdvanceType type)
    {
        int count = size();

        if (count == 0) {
            return -1;
        }
        // A track that ended under ONE_TRACK replays; with no valid current track it falls through
        // to normal advancing.
        if (type == AdvanceType.AUTOMATIC  &&  repeat == RepeatMode.ONE_TRACK
            &&  isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so play starts at order position 0.
        // Example: shuffled order [2, 0, 1] with current 0 gives position 1, so next is position
        // 2, item 1.
        int next = order.indexOf(currentIndex) + 1;

        // Example: 3 items, current at the last order position: next is 3; AUTOMATIC with OFF
        // returns -1 and keeps the current index, anything else wraps to position 0.
        if (next >= count) {
            if (type == AdvanceType.AUTOMATIC  &&  repeat != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last, and returns its index.
     */
    int previous()
    {
        int count = size();

        if (count == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and previous -2, which wraps to the last
        // position like a move back from the first one.
        int previous = order.indexOf(currentIndex) - 1;

        if (previous < 0) {
            previous = count - 1;
        }
        currentIndex = order.get(previous);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four track arrays (one entry per track). setTracks takes every
     * entry as it is; expand fetches each "playlist" entry (an http .m3u/.m3u8 or .pls file) and
     * puts the streams and files it lists in its place.
     */
    public static class PlaylistExpander
    {
        /**
         * RESOURCES marks items taken as given by setTracks; STARTED, RUNNING, DONE, CANCELLED and
         * ERROR track expand().
         */
        public enum ExpandState { RESOURCES, STARTED, RUNNING, DONE, CANCELLED, ERROR }

        private static final int TIMEOUT_MS = 15000;
        /**
         * Matched against the lowercased key, e.g. "File3" becomes "file3": group 1 is "file",
         * group 2 is "3".
         */
        private static final Pattern PLS_KEY = Pattern.compile("(file|title|length)(\\d+)");

        public String playlistId;
        public String name;
        /** Where the built playlist's items came from (RESOURCES or an expansion, DONE). */
        public ExpandState expandState;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String producerId;
        public String descriptionPrefix;
        public String titlePrefix;
        public String albumTitle;
        /** Progress of expand(); null before it starts. */
        public volatile ExpandState state;

        /**
         * The expander's working list; build() copies it into each playlist.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private boolean failed;
        /**
         * The fetch in progress, published so cancel() on another thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /**
         * The playlist is named after the app.
         */
        public PlaylistExpander(Context context)
        {
            // No playlist id here, so build() also leaves folder null.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String playlistId, String name)
        {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types)
        {
            items.clear();
            // The files array sets the track count; at() turns missing titles, descriptions or
            // types into "", so a track without a type is not live.
            for (int i = 0;  i < files.length;  i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    TYPE_LIVE.equalsIgnoreCase(at(types, i).trim())));
            }
            // RESOURCES keeps build() from stamping a timestamp.
            expandState = ExpandState.RESOURCES;
            return this;
        }

        /**
         * Like setTracks, with each "playlist" entry fetched and replaced by its entries. A fetch
         * that fails makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types)
        {
            // Each call starts from an empty list and no failure.
            setState(ExpandState.STARTED);
            items.clear();
            failed = false;
            // Cancel is checked before each entry; entries after the cancel are not read.
            for (int i = 0;  i < files.length  &&  ! isCancelled();  i++) {
                String type = at(types, i).trim();

                setState(ExpandState.RUNNING);
                if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                    try {
                        // An HTTP error, a bad URL or a cancel's disconnect throws IOException
                        // here and ends the whole expansion.
                        addEntries(fetch(files[i]), files[i], at(titles, i), at(descriptions, i));
                    }
                    catch (IOException e) {
                        failed = true;
                        // If cancel() came first, setState leaves state at CANCELLED.
                        setState(ExpandState.ERROR);
                        break;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        TYPE_LIVE.equalsIgnoreCase(type)));
                }
            }
            // A cancelled run also gets here with failed false; state stays CANCELLED and
            // expandState becomes DONE, but build() returns null for it.
            if (! failed) {
                setState(ExpandState.DONE);
                expandState = ExpandState.DONE;
            }
            return this;
        }

        public void cancel()
        {
            // Sets the flag first, then disconnects any open fetch, so a read blocked in fetch()
            // fails with IOException and expand() stops.
            state = ExpandState.CANCELLED;

            // Read into a local once, since fetch() sets the field to null in its finally block.
            HttpURLConnection running = connection;

            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The playlist, or null when an expansion failed or was cancelled.
         */
        public Playlist build()
        {
            if (failed  ||  isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();

            playlist.name = name;
            playlist.playlistId = playlistId;
            playlist.folder = folderOf(playlistId);
            playlist.activityClassName = activityClassName;
            playlist.producerId = producerId;
            playlist.descriptionPrefix = descriptionPrefix;
            playlist.titlePrefix = titlePrefix;
            playlist.albumTitle = albumTitle;
            playlist.mode = playlistMode;
            playlist.expandMode = expandMode;
            playlist.repeat = repeatMode;
            playlist.expandState = expandState;
            // Copied, so a later setTracks or expand on this expander leaves the built playlist as
            // it is.
            playlist.items = new ArrayList<>(items);
            // Only an expansion gets a time; resource playlists keep timestamp 0.
            if (expandState == ExpandState.DONE) {
                playlist.timestamp = System.currentTimeMillis();
            }
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Does not replace a CANCELLED state it reads, so progress updates do not hide a cancel.
         */
        private synchronized void setState(ExpandState newState)
        {
            if (! isCancelled()) {
                state = newState;
            }
        }

        private static String at(String[] values, int index)
        {
            // Examples: a null array, a short array or a null element all give "".
            return values != null  &&  index < values.length  &&  values[index] != null
                ? values[index] : "";
        }

        private String fetch(String url) throws IOException
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();

            // Published before connecting, so a cancel during the connect or read can disconnect
            // it.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MS);
                http.setReadTimeout(TIMEOUT_MS);
                // Any status other than 200, e.g. 204 or 404, counts as a failed fetch.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();

                try (InputStream in = http.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;

                    // A cancel stops the copy between buffers; the partial text is still parsed,
                    // but build() returns null after a cancel.
                    while ((count = in.read(buffer)) != -1  &&  ! isCancelled()) {
                        body.write(buffer, 0, count);
                    }
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
            finally {
                // Cleared before disconnecting, so cancel() no longer reaches a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * Adds one item per entry of a fetched M3U or PLS text. Titles come from #EXTINF or TitleN,
         * else the playlist entry's own title.
         */
        private void addEntries(String text, String playlistUrl, String title, String description)
            throws IOException
        {
            // A leading byte order mark is removed, and CRLF, CR or LF all end a line.
            String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
            URL base = new URL(playlistUrl);
            // PLS is chosen by a ".pls" path or a "[playlist]" first line; anything else is read
            // as M3U.
            boolean pls = base.getPath().toLowerCase().endsWith(".pls")
                ||  text.trim().toLowerCase().startsWith("[playlist]");

            if (pls) {
                // number -> {file, title, length}
                Map<Integer, String[]> entries = new TreeMap<>();

                for (String line : lines) {
                    int equals = line.indexOf('=');
                    // Lines without '=' or with '=' first get an empty key, which does not match.
                    Matcher key = PLS_KEY.matcher(equals > 0
                        ? line.substring(0, equals).trim().toLowerCase() : "");

                    if (key.matches()) {
                        // Fields with the same number share one entry, and the TreeMap sorts
                        // entries by number, so File2 comes before File10.
                        String[] entry = entries.computeIfAbsent(Integer.valueOf(key.group(2)),
                            k -> new String[3]);
                        int field = "file".equals(key.group(1)) ? 0 : "title".equals(key.group(1)) ? 1 : 2;

                        // The value is everything after the first '='.
                        entry[field] = line.substring(equals + 1).trim();
                    }
                }
                for (String[] entry : entries.values()) {
                    // Entries with no FileN line are skipped.
                    if (entry[0] != null  &&  entry[0].length() > 0) {
                        // LengthN of -1 marks a live stream.
                        addEntry(base, entry[0], entry[1], title, description, "-1".equals(entry[2]));
                    }
                }
            } else {
                // The title and stream flag from an #EXTINF line apply only to the next URI line.
                String entryTitle = null;
                boolean stream = false;

                for (String rawLine : lines) {
                    String line = rawLine.trim();

                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:-1,Radio One" gives length "-1", so the entry is a
                        // stream titled "Radio One"; "#EXTINF:245 attr=x,Song" gives length "245"
                        // and title "Song".
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        String length = (comma >= 0 ? info.substring(0, comma) : info).trim();

                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                        stream = length.split("\\s+")[0].equals("-1");
                    } else if (line.length() > 0  &&  ! line.startsWith("#")) {
                        addEntry(base, line, entryTitle, title, description, stream);
                        // Reset so an #EXTINF does not carry over to a later URI without one.
                        entryTitle = null;
                        stream = false;
                    }
                }
            }
        }

        /**
         * A listed URL without a file extension, or with length -1, is a live stream.
         */
        private void addEntry(URL base, String location, String entryTitle, String title,
                              String description, boolean stream) throws IOException
        {
            URL url = new URL(base, location);
            String path = url.getPath();
            // Only the last path segment is checked: "/radio/live" has no dot and becomes a
            // stream, "/music/a.mp3" does not.
            boolean hasExtension = path.substring(path.lastIndexOf('/') + 1).contains(".");

            // An empty or missing entry title falls back to the playlist entry's own title.
            items.add(new AudioItem(url.toString(),
                entryTitle != null  &&  entryTitle.length() > 0 ? entryTitle : title,
                description, stream  ||  ! hasExtension));
        }
    }

    /**
     * The saved playlist: a JSON file holding the playlist's fields, modes, items and the time its
     * items were expanded.
     */
    public static class PlaylistFile
    {
        public enum FileState { READING, WRITING, DONE, ERROR, CANCELLED }

        /**
         * Public, so another thread can set CANCELLED; read() checks it between buffers.
         */
        public volatile FileState state;
        /** When the playlist's items were expanded, in System.currentTimeMillis() time. */
        public long timestamp;
        private Playlist playlist;

        /**
         * For reading.
         */
        public PlaylistFile()
        {
        }

        /**
         * For writing the given playlist.
         */
        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException; a file that is
         * not a saved playlist throws IOException. A cancel stops the read without a playlist.
         */
        public void read(Context context, String filename) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            setState(FileState.READING);
            // Cleared first, so a failed or cancelled read leaves no playlist.
            playlist = null;
            // openFileInput opens the file by name in the app's private files folder.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // A cancel returns normally with state CANCELLED and no playlist.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            catch (IOException e) {
                // Open and read failures, a missing file included, set ERROR and rethrow the same
                // exception.
                setState(FileState.ERROR);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

                playlist = fromJson(json);
                // A missing "timestamp" throws JSONException; an unknown enum name from fromJson
                // throws IllegalArgumentException, and both become an IOException.
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException | IllegalArgumentException e) {
                setState(FileState.ERROR);
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            setState(FileState.DONE);
        }

        /**
         * Writes the playlist as JSON, stamped with the time its items were expanded.
         */
        public void write(DataOutputStream out) throws IOException
        {
            // Requires the playlist given to the writing constructor; the saved time is the
            // playlist's own expansion time.
            timestamp = playlist.timestamp;
            try {
                JSONObject json = toJson(playlist);

                json.put("timestamp", timestamp);
                // Writes the JSON text as UTF-8 bytes with no length prefix, the form read()
                // expects.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private synchronized void setState(FileState newState)
        {
            if (! isCancelled()) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject json = new JSONObject();
            JSONArray items = new JSONArray();

            // Putting a null value removes the key in org.json, so null fields are simply absent
            // from the file.
            json.put("name", playlist.name);
            json.put("playlistId", playlist.playlistId);
            json.put("activityClassName", playlist.activityClassName);
            json.put("folder", playlist.folder);
            json.put("producerId", playlist.producerId);
            json.put("descriptionPrefix", playlist.descriptionPrefix);
            json.put("titlePrefix", playlist.titlePrefix);
            json.put("albumTitle", playlist.albumTitle);
            // A null mode is stored as no key, and fromJson then keeps the field's default.
            json.put("mode", nameOf(playlist.mode));
            json.put("expandMode", nameOf(playlist.expandMode));
            json.put("repeat", nameOf(playlist.repeat));
            json.put("expandState", nameOf(playlist.expandState));
            json.put("currentIndex", playlist.currentIndex);
            for (int i = 0;  i < playlist.size();  i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();

                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                itemJson.put("description", item.description);
                // Saves the item's live flag as a boolean, read back through optBoolean.
                itemJson.put("live", item.streamInfo.isLive());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist playlist = new Playlist();
            JSONArray items = json.getJSONArray("items");

            playlist.name = text(json, "name");
            playlist.playlistId = text(json, "playlistId");
            playlist.activityClassName = text(json, "activityClassName");
            playlist.folder = text(json, "folder");
            playlist.producerId = text(json, "producerId");
            playlist.descriptionPrefix = text(json, "descriptionPrefix");
            playlist.titlePrefix = text(json, "titlePrefix");
            playlist.albumTitle = text(json, "albumTitle");
            // Each enum key is optional; a missing one keeps the default from the Playlist fields.
            if (json.has("mode")) {
                playlist.mode = PlaylistMode.valueOf(json.getString("mode"));
            }
            if (json.has("expandMode")) {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            if (json.has("repeat")) {
                playlist.repeat = RepeatMode.valueOf(json.getString("repeat"));
            }
            if (json.has("expandState")) {
                playlist.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            }
            for (int i = 0;  i < items.length();  i++) {
                JSONObject itemJson = items.getJSONObject(i);
                // A missing "live" reads as false.
                AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                    text(itemJson, "description"), itemJson.optBoolean("live"));

                // optString gives "" for a missing key, unlike text(), which gives null.
                item.album = itemJson.optString("album");
                item.artist = itemJson.optString("artist");
                item.year = itemJson.optString("year");
                playlist.items.add(item);
            }
            // A missing index reads as -1, and one outside the item list becomes -1 through
            // setCurrentIndex.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            if (playlist.mode == PlaylistMode.SHUFFLE) {
                // A shuffled playlist gets a new random order on every read.
                playlist.shuffle();
            }
            return playlist;
        }

        /** A missing key (a null field when written) reads as null. */
        private static String text(JSONObject json, String key) throws JSONException
        {
            return json.has(key) ? json.getString(key) : null;
        }

        private static String nameOf(Enum<?> value)
        {
            // Null stays null, so the key is left out when written.
            return value != null ? value.name() : null;
        }
    }
}
