/*
 * Runs each request on a pooled background thread with HttpURLConnection and posts one callback to
 * the main looper: onSuccess with the parsed JSON object, or onFailure with text. get, post and
 * postWithHeaders differ only in the method, headers and body they pass to call.
 */
package com.qualaro.robin.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls the platform API off the main thread and hands the JSON answer back on the main thread.
 */
public class ApiClient {

    /**
     * A cached pool makes a new thread when none is idle and reuses finished ones, so concurrent
     * calls do not wait for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void get(String url, ResultCallback<JSONObject> callback) {
        call("GET", url, null, null, callback);
    }

    public static void post(String url, JSONObject json, ResultCallback<JSONObject> callback) {
        call("POST", url, null, json, callback);
    }

    public static void postWithHeaders(String url, JSONObject headers, JSONObject body, ResultCallback<JSONObject> callback) {
        call("POST", url, headers, body, callback);
    }

    private static void call(String method, String url, JSONObject headers, JSONObject body, ResultCallback<JSONObject> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (body != null) {
                    // Content-Type is sent only with a body, so GETs carry no JSON header; caller
                    // headers set afterwards can replace it.
                    connection.setRequestProperty("Content-Type", "application/json");
                }
                if (headers != null) {
                    for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                        String name = names.next();
                        connection.setRequestProperty(name, headers.optString(name));
                    }
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                // Codes from 400 up come on the error stream, which may be null when there is no
                // body; that case is read as empty.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : read(in);
                connection.disconnect();
                if (code >= 400) {
                    // An empty error body is replaced, so a bare 404 gives "HTTP 404".
                    String error = text.isEmpty() ? "HTTP " + code : text;
                    mainHandler.post(() -> callback.onFailure(error));
                    return;
                }
                // A success answer must be a JSON object: an empty body or a top-level array
                // throws here and is reported through onFailure.
                JSONObject result = new JSONObject(text);
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null".
                String error = String.valueOf(e.getMessage());
                mainHandler.post(() -> callback.onFailure(error));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two reads stays whole.
            return bytes.toString("UTF-8");
        }
    }
}
