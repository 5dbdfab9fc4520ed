package com.tapcrowd.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Connectivity, and the one HTTP helper that every requester uses. The server is the setting "server_url". */
public class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    public static boolean isConnected() {
        return isOnline(AppUtils.getContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    /**
     * Posts the form (fields whose value is null are left out) to path on the server and returns
     * the answer's body, or null when the server cannot be reached or answers with an error.
     */
    public static String request(String path, Map<String, String> form) {
        String base = AppUtils.getSetting("server_url");
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            if (form != null) {
                for (Map.Entry<String, String> field : form.entrySet()) {
                    if (field.getValue() == null) continue;
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
            }
            connection = (HttpURLConnection) new URL((base.endsWith("/") ? base : base + "/") + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() >= 400) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            AppUtils.Logger.error("NetworkUtils", path + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** request() read as a JSON object; null when the server cannot be reached or the answer is no object. */
    public static org.json.JSONObject requestJson(String path, Map<String, String> form) {
        String answer = request(path, form);
        try {
            return answer != null ? new org.json.JSONObject(answer) : null;
        } catch (org.json.JSONException e) {
            AppUtils.Logger.error("NetworkUtils", path + ": " + e);
            return null;
        }
    }

    private static final java.util.concurrent.ExecutorService background = java.util.concurrent.Executors.newCachedThreadPool();
    private static final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    /** requestJson() off the main thread; the answer (null on failure) goes to the callback on the main thread. */
    public static void requestJsonAsync(String path, Map<String, String> form, java.util.function.Consumer<org.json.JSONObject> callback) {
        background.execute(() -> {
            org.json.JSONObject answer = requestJson(path, form);
            main.post(() -> callback.accept(answer));
        });
    }
}
