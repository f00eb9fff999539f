package tv.wizzard.podcastapp.Network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Calls to the podcast backend, at the address of the backend_url setting.
 */
public class MobileBackend {
    private static final String TAG = "MobileBackend";

    /**
     * Read once per instance. Each path is appended with its leading slash.
     */
    private final String mBaseUrl = LibsynApp.getContext().getString(R.string.backend_url);

    /**
     * The show of a destination with its episodes: {"show": {...}, "items": [...]}, or null when
     * the backend has no such show.
     */
    public JsonObject fetchShow(long destId) throws IOException {
        return request("/shows/" + destId, null);
    }

    /**
     * The account of a login, {"email": ..., "premium": true|false}, or null when refused.
     */
    public JsonObject login(String email, String password, String destId) throws IOException {
        // The credentials go in the POST body, not in the URL.
        return request("/login", "email=" + enc(email) + "&password=" + enc(password) + "&destId=" + enc(destId));
    }

    /**
     * Asks the backend, off the main thread, to mail the account its registration instructions.
     */
    public void sendRegistration(final String email, final String destId) {
        // A fire-and-forget thread: failures are only logged and nothing reports back to the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request("/registration", "email=" + enc(email) + "&destId=" + enc(destId));
                } catch (IOException e) {
                    Log.i(TAG, "registration not sent: " + e);
                }
            }
        }).start();
    }

    /**
     * Null becomes an empty parameter rather than the text "null".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * POSTs the form when one is given, otherwise GETs. Any status other than 200 gives null.
     * Timeouts (5 s to connect, 10 s to read) and network errors surface as IOException, and a
     * body that is not a JSON object throws.
     */
    private JsonObject request(String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mBaseUrl + path).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } finally {
            conn.disconnect();
        }
    }
}
