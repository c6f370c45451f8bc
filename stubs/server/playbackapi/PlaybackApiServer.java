// Stand-in for the Brightcove Playback API (a server this machine can't reach): a small HTTP server on
// 127.0.0.1 answering GET /playback/v1/accounts/{account}/playlists/{id} and .../videos/{id} from
// stubs/server/playback-api.json. A wrong or missing BCOV-Policy key gets 401, an unknown account,
// playlist or video 404. It runs in-process with the tests and the start, on a free port.
package playbackapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaybackApiServer {
    private static final Pattern PATH =
            Pattern.compile("/playback/v1/accounts/([^/]+)/(playlists|videos)/([^/]+)");

    private final HttpServer server;
    private final JSONObject data;

    private PlaybackApiServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static PlaybackApiServer start() throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = PlaybackApiServer.class.getResourceAsStream("/playback-api.json")) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        return new PlaybackApiServer(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/playback/v1";
    }

    public String account() {
        return data.optString("account");
    }

    public String policyKey() {
        return data.optString("policy_key");
    }

    public String playlistId() throws JSONException {
        return data.getJSONArray("playlists").getJSONObject(0).getString("id");
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 404;
        String body = "[{\"error_code\":\"RESOURCE_NOT_FOUND\"}]";
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "[{\"error_code\":\"METHOD_NOT_ALLOWED\"}]";
            } else if (!policyKey().equals(exchange.getRequestHeaders().getFirst("BCOV-Policy"))) {
                status = 401;
                body = "[{\"error_code\":\"INVALID_POLICY_KEY\"}]";
            } else if (m.matches() && account().equals(m.group(1))) {
                JSONObject found = "videos".equals(m.group(2)) ? video(m.group(3)) : playlist(m.group(3));
                if (found != null) {
                    status = 200;
                    body = found.toString();
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = "[{\"error_code\":\"SERVER_ERROR\"}]";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject video(String id) throws JSONException {
        JSONArray videos = data.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (id.equals(video.getString("id"))) {
                return video;
            }
        }
        return null;
    }

    private JSONObject playlist(String id) throws JSONException {
        JSONArray playlists = data.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            if (id.equals(playlist.getString("id"))) {
                JSONArray videos = new JSONArray();
                JSONArray ids = playlist.getJSONArray("video_ids");
                for (int j = 0; j < ids.length(); j++) {
                    JSONObject video = video(ids.getString(j));
                    if (video != null) {
                        videos.put(video);
                    }
                }
                // The reply holds only the id, the name and the videos found for video_ids, unlike
                // Brightcove's fuller playlist object.
                return new JSONObject().put("id", id).put("name", playlist.getString("name")).put("videos", videos);
            }
        }
        return null;
    }
}
