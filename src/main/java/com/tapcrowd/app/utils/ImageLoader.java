package com.tapcrowd.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images from http and file URLs off the main thread and hands them over on it. */
public class ImageLoader {

    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<ImageView, String> requests = new WeakHashMap<>();

    public interface Listener {
        void onLoaded(Bitmap bitmap);
    }

    /** Decodes the image, or gives null when it cannot be read. */
    static Bitmap decode(String url) {
        try (InputStream in = new URL(url.contains("://") ? url : "file://" + url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppUtils.Logger.error("ImageLoader", url + ": " + e);
            return null;
        }
    }

    public static void load(String url, Listener listener) {
        executor.execute(() -> {
            Bitmap bitmap = decode(url);
            mainHandler.post(() -> listener.onLoaded(bitmap));
        });
    }

    /** Into the view; the view's last request wins when rows are recycled. */
    public static void load(ImageView view, String url) {
        requests.put(view, url);
        load(url, bitmap -> {
            if (bitmap != null && url.equals(requests.get(view))) view.setImageBitmap(bitmap);
        });
    }

    /** Into the view; onSuccess once it shows, onFailure when the image cannot be read. */
    public static void load(String url, ImageView view, Callback callback) {
        requests.put(view, url);
        load(url, bitmap -> {
            if (bitmap == null) {
                callback.onFailure();
            } else if (url.equals(requests.get(view))) {
                view.setImageBitmap(bitmap);
                callback.onSuccess();
            }
        });
    }

    /** One after the other: the image asked last arrives last. */
    private static final ExecutorService inOrder = Executors.newSingleThreadExecutor();

    /**
     * Scaled, up or down, to the largest size within maxW x maxH that keeps its aspect, so that the
     * images of one map come at one size; null when it cannot be read.
     */
    public static void load(String url, int maxW, int maxH, Callback callback) {
        inOrder.execute(() -> {
            Bitmap bitmap = decode(url);
            if (bitmap != null) {
                float scale = Math.min(maxW / (float) bitmap.getWidth(), maxH / (float) bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            Bitmap scaled = bitmap;
            mainHandler.post(() -> callback.onLoaded(scaled));
        });
    }

    public interface Callback { default void onLoaded(Bitmap bitmap) {} default void onSuccess() {} default void onFailure() {} }
}
