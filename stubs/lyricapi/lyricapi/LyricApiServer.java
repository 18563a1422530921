// Stand-in for the online music API that LyricFetcher calls (song search and lyric by id), for the tests and the
// start only: an in-process HTTP server on a free loopback port that serves the songs listed in songs.json beside it.
// The JVM's http.proxyHost/http.proxyPort point the app's requests here (see README).
package lyricapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LyricApiServer {
    private final HttpServer server;
    private final JSONArray songs;
    /** Path and query of each request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Milliseconds to wait before answering the lyric of a song id, as a slow network would. */
    public final Map<Long, Long> lyricDelayMs = new ConcurrentHashMap<>();

    private LyricApiServer(JSONArray songs) throws IOException {
        this.songs = songs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server with the song list of stubs/lyricapi/lyricapi/songs.json (paths are from the project root). */
    public static LyricApiServer start() throws IOException, JSONException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/lyricapi/lyricapi/songs.json")), StandardCharsets.UTF_8);
        return new LyricApiServer(new JSONArray(data));
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the full URL; its path and query read as usual.
        URI uri = exchange.getRequestURI();
        requests.add(uri.getPath() + "?" + uri.getRawQuery());
        Map<String, String> query = query(uri.getRawQuery());
        String body;
        int status = 200;
        try {
            if (uri.getPath().equals("/api/search/get")) {
                body = search(query.getOrDefault("s", ""), Integer.parseInt(query.getOrDefault("limit", "30"))).toString();
            } else if (uri.getPath().equals("/api/song/lyric")) {
                body = lyric(Long.parseLong(query.getOrDefault("id", "0"))).toString();
            } else {
                status = 404;
                body = "{}";
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The songs whose name or an artist contains a word of the keyword, at most limit, in list order. */
    private JSONObject search(String keyword, int limit) throws JSONException {
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray found = new JSONArray();
        for (int i = 0; i < songs.length() && found.length() < limit; i++) {
            JSONObject song = songs.getJSONObject(i);
            List<String> names = new ArrayList<>();
            names.add(song.getString("name"));
            JSONArray artists = song.getJSONArray("artists");
            JSONArray artistObjects = new JSONArray();
            for (int a = 0; a < artists.length(); a++) {
                names.add(artists.getString(a));
                artistObjects.put(new JSONObject().put("name", artists.getString(a)));
            }
            if (matches(names, words)) {
                found.put(new JSONObject().put("id", song.getLong("id")).put("name", song.getString("name"))
                        .put("artists", artistObjects));
            }
        }
        JSONObject result = new JSONObject();
        if (found.length() > 0) result.put("songs", found);
        return new JSONObject().put("result", result);
    }

    private static boolean matches(List<String> names, String[] words) {
        for (String word : words) {
            if (word.isEmpty()) continue;
            for (String name : names) {
                if (name.toLowerCase(Locale.ROOT).contains(word)) return true;
            }
        }
        return false;
    }

    /** The lyric and translated lyric of the song with this id, the parts it has. */
    private JSONObject lyric(long id) throws JSONException {
        try {
            Thread.sleep(lyricDelayMs.getOrDefault(id, 0L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JSONObject out = new JSONObject();
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            if (song.getLong("id") != id) continue;
            if (song.has("lyric")) out.put("lrc", new JSONObject().put("lyric", song.getString("lyric")));
            if (song.has("tlyric")) out.put("tlyric", new JSONObject().put("lyric", song.getString("tlyric")));
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
