/*
 * Stand-in for the SR servers that the app calls and that can't be reached here: the SR open API v2
 * (api.sr.se), the live M3U, the streams and the speed-test page (sverigesradio.se) and the channel and
 * program images (static-cdn.sr.se). It is an HTTP proxy on 127.0.0.1: the app's URLs stay as written,
 * and the standard setting http.proxyHost/http.proxyPort points them here (useAsProxy). Every answer is
 * computed for the current time from the data in stubs/sr-data.json and the images in stubs/images.
 * On its own: java -cp <test class path> srstub.SrStub <port>
 */
package srstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SrStub extends NanoHTTPD {
    /**
     * The rate of the speed-test page in kilobytes per second, read on each request.
     */
    public static final String SPEED_PROPERTY = "srstub.kbytesPerSecond";
    private static final long DAY = 86_400_000L;
    private static final Pattern STREAM = Pattern.compile("/stream/(\\d+)-mp3-(\\d+)");
    private static final Pattern M3U = Pattern.compile("/topsy/direkt/(\\d+)-lo-mp3\\.m3u");
    /**
     * Quiet: the speed meter closes the speed-test page after two seconds, which this would log as an error.
     */
    private static final Logger SERVER_LOG = Logger.getLogger(NanoHTTPD.class.getName());

    private final Path dir;
    private final JsonObject data;

    private SrStub(Path dir, int port) throws IOException {
        super("127.0.0.1", port);
        SERVER_LOG.setLevel(Level.OFF);
        this.dir = dir;
        this.data = JsonParser.parseString(Files.readString(dir.resolve("sr-data.json"))).getAsJsonObject();
        start(SOCKET_READ_TIMEOUT, true);
    }

    /**
     * Port 0 takes a free one.
     */
    public static SrStub start(Path dir, int port) throws IOException {
        return new SrStub(dir, port);
    }

    public static void main(String[] args) throws Exception {
        SrStub stub = start(Paths.get(args.length > 1 ? args[1] : "stubs"), Integer.parseInt(args[0]));
        System.out.println("SR stand-in: HTTP proxy on 127.0.0.1:" + stub.getListeningPort());
        Thread.currentThread().join();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getListeningPort()));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // a proxy is sent the absolute URI; a plain request names its host in the header
        URI uri = URI.create(session.getUri());
        String host = uri.getHost() != null ? uri.getHost() : session.getHeaders().get("host").replaceFirst(":.*", "");
        String path = uri.getPath().isEmpty() ? "/" : uri.getPath();
        try {
            if (host.equals("api.sr.se") && path.startsWith("/api/v2/")) {
                return ok("application/json; charset=utf-8", api(path.substring(7), session.getParms()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("sverigesradio.se")) {
                return radio(path);
            } else if (host.equals("static-cdn.sr.se") && path.startsWith("/images/")) {
                return ok("image/png", Files.readAllBytes(dir.resolve("images").resolve(Paths.get(path).getFileName())));
            }
        } catch (NoSuchElementException | NumberFormatException | IOException e) {
            // not in the data
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private JsonObject api(String path, Map<String, String> query) {
        JsonObject answer = new JsonObject();
        if (path.matches("/channels/\\d+")) {
            JsonObject channel = channel(Integer.parseInt(path.substring(10)));
            JsonObject shown = brief(channel);
            shown.add("color", channel.get("color"));
            shown.add("image", channel.get("image"));
            answer.add("channel", shown);
        } else if (path.matches("/programs/\\d+")) {
            answer.add("program", find(data.getAsJsonArray("programs"), Integer.parseInt(path.substring(10))));
        } else if (path.equals("/scheduledepisodes/rightnow")) {
            JsonObject channel = channel(Integer.parseInt(query.get("channelid")));
            JsonObject shown = brief(channel);
            rightNow(shown, slots(channel, "schedule", "minutes", 60_000L), "scheduledepisode", channel);
            answer.add("channel", shown);
        } else if (path.equals("/scheduledepisodes")) {
            JsonObject channel = channel(Integer.parseInt(query.get("channelid")));
            JsonArray schedule = new JsonArray();
            long today = Math.floorDiv(System.currentTimeMillis(), DAY) * DAY;
            for (Slot slot : slots(channel, "schedule", "minutes", 60_000L)) {
                if (slot.start >= today && slot.start < today + DAY) {
                    schedule.add(episode(slot, channel));
                }
            }
            answer.add("schedule", schedule);
        } else if (path.equals("/playlists/rightnow")) {
            JsonObject channel = channel(Integer.parseInt(query.get("channelid")));
            JsonObject playlist = new JsonObject();
            rightNow(playlist, slots(channel, "songs", "seconds", 1_000L), "song", channel);
            playlist.add("channel", brief(channel));
            answer.add("playlist", playlist);
        } else {
            throw new NoSuchElementException(path);
        }
        return answer;
    }

    /**
     * The M3U names the stream of the channel's first quality; a stream answers for the qualities
     * that the channel has; "/" is the speed-test page, three seconds long at the set rate.
     */
    private Response radio(String path) {
        Matcher m3u = M3U.matcher(path);
        Matcher stream = STREAM.matcher(path);
        if (m3u.matches()) {
            JsonObject channel = channel(Integer.parseInt(m3u.group(1)));
            String first = channel.getAsJsonArray("qualities").get(0).getAsString();
            return ok("audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + channel.get("name").getAsString() + "\nhttp://sverigesradio.se/stream/"
                    + m3u.group(1) + "-mp3-" + first + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (stream.matches()) {
            JsonObject channel = channel(Integer.parseInt(stream.group(1)));
            if (!channel.getAsJsonArray("qualities").contains(new JsonPrimitive(Integer.parseInt(stream.group(2))))) {
                throw new NoSuchElementException(path);
            }
            return ok("audio/mpeg", new byte[1024]);
        } else if (path.equals("/")) {
            int bytesPerSecond = (int) (Double.parseDouble(System.getProperty(SPEED_PROPERTY, "150")) * 1024);
            // not text: a text answer is gzipped whole before it is sent
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new PacedStream(bytesPerSecond), bytesPerSecond * 3L);
        }
        throw new NoSuchElementException(path);
    }

    private JsonObject channel(int id) {
        return find(data.getAsJsonArray("channels"), id);
    }

    private static JsonObject find(JsonArray items, int id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        throw new NoSuchElementException("id " + id);
    }

    private static JsonObject brief(JsonObject channel) {
        JsonObject brief = new JsonObject();
        brief.add("id", channel.get("id"));
        brief.add("name", channel.get("name"));
        return brief;
    }

    /**
     * Adds the slot on air now and the ones before and after it, as far as they exist.
     */
    private void rightNow(JsonObject target, List<Slot> slots, String name, JsonObject channel) {
        long now = System.currentTimeMillis();
        String[] names = {"previous" + name, name.equals("song") ? name : "current" + name, "next" + name};
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).start <= now && now < slots.get(i).end) {
                for (int j = Math.max(0, 1 - i); j < 3 && i + j - 1 < slots.size(); j++) {
                    Slot slot = slots.get(i + j - 1);
                    target.add(names[j], name.equals("song") ? song(slot) : episode(slot, channel));
                }
            }
        }
    }

    private JsonObject episode(Slot slot, JsonObject channel) {
        JsonObject episode = new JsonObject();
        episode.add("title", slot.item.get("title"));
        episode.addProperty("starttimeutc", "/Date(" + slot.start + ")/");
        episode.addProperty("endtimeutc", "/Date(" + slot.end + ")/");
        episode.add("program", brief(find(data.getAsJsonArray("programs"), slot.item.get("program").getAsInt())));
        episode.add("channel", brief(channel));
        return episode;
    }

    private static JsonObject song(Slot slot) {
        JsonObject song = new JsonObject();
        song.add("title", slot.item.get("title"));
        song.add("artist", slot.item.get("artist"));
        song.addProperty("starttimeutc", "/Date(" + slot.start + ")/");
        song.addProperty("stoptimeutc", "/Date(" + slot.end + ")/");
        return song;
    }

    /**
     * The channel's list under key runs again from each midnight UTC, each item for its length; this
     * gives its slots from yesterday to tomorrow.
     */
    private static List<Slot> slots(JsonObject channel, String key, String lengthKey, long unit) {
        JsonArray items = channel.getAsJsonArray(key);
        List<Slot> slots = new ArrayList<>();
        long midnight = Math.floorDiv(System.currentTimeMillis(), DAY) * DAY - DAY;
        for (; !items.isEmpty() && midnight < System.currentTimeMillis() + DAY; midnight += DAY) {
            long start = midnight;
            for (int i = 0; start < midnight + DAY; i = (i + 1) % items.size()) {
                JsonObject item = items.get(i).getAsJsonObject();
                long end = Math.min(start + item.get(lengthKey).getAsLong() * unit, midnight + DAY);
                slots.add(new Slot(item, start, end));
                start = end;
            }
        }
        return slots;
    }

    private static Response ok(String contentType, byte[] body) {
        return newFixedLengthResponse(Response.Status.OK, contentType, new ByteArrayInputStream(body), body.length);
    }

    private static final class Slot {
        final JsonObject item;
        final long start;
        final long end;

        Slot(JsonObject item, long start, long end) {
            this.item = item;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Bytes at the given rate, a tenth of a second's worth at a time.
     */
    private static final class PacedStream extends InputStream {
        private final int bytesPerSecond;
        private long start;
        private long sent;

        PacedStream(int bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        @Override
        public int read() throws IOException {
            return read(new byte[1], 0, 1) < 0 ? -1 : 0;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (sent >= bytesPerSecond * 3L) {
                return -1;
            }
            if (start == 0) {
                start = System.nanoTime();
            }
            try {
                Thread.sleep(Math.max(0, (start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime()) / 1_000_000L));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            int count = (int) Math.min(Math.min(length, bytesPerSecond / 10), bytesPerSecond * 3L - sent);
            sent += count;
            return count;
        }
    }
}
