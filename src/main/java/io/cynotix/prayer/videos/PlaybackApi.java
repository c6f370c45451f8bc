package io.cynotix.prayer.videos;

import io.cynotix.prayer.update.RemoteConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs from the Brightcove Playback API of the Remote Config account, with its policy key. It blocks,
 * so callers run it off the main thread.
 */
final class PlaybackApi {

    private PlaybackApi() {
    }

    /** path follows the account, such as /playlists/{id} or /videos/{id}. */
    static JSONObject get(RemoteConfig config, String path) throws IOException, JSONException {
        // path begins with a slash and is appended after the account, as in "/videos/" plus an id.
        URL url = new URL(config.getBrightcoveApiUrl() + "/accounts/" + config.getBrightcoveAccount() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting and reading are each capped at 15 seconds, so a stalled server ends in an
        // IOException rather than a thread that never returns.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("BCOV-Policy", config.getBrightcovePolicy());
        try {
            // Any status but 200 throws before the body is read, with the code and the path in the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Playback API answered " + connection.getResponseCode() + " for " + path);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Runs on every path, the thrown error included.
            connection.disconnect();
        }
    }
}
