/*
 * Asks the panel, at most once a run of the app, which version of the app is the latest
 * (GET /app/version, {"version": "1.2.8", "url": "https://…"}), compares it part by part with the
 * app's own versionName and tells the listener, on the main thread, only when the panel's is
 * newer. Every failure stays silent.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** The update offer's question to the panel. */
final class UpdateChecker {

    /** Called on the main thread with a version newer than the app's and where to get it. */
    interface Listener {
        void onNewer(String version, String url);
    }

    private static final String VERSION_URL = "https://app.panel.example/app/version";
    /** Set by the first check of this run; later checks do nothing. */
    private static final AtomicBoolean asked = new AtomicBoolean(false);

    private final Context context;

    UpdateChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    void checkQuietly(Listener listener) {
        if (!asked.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            try {
                String own = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                JSONObject latest = new JSONObject(get(VERSION_URL));
                String version = latest.getString("version");
                String url = latest.getString("url");
                if (newer(version, own)) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.onNewer(version, url));
                }
            } catch (Exception e) {
                Log.i("Mtik", "Update check skipped: " + e);
            }
        }, "update-check").start();
    }

    /** True when a is newer than b, comparing the dotted numbers one by one ("1.10" > "1.9"). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            if (conn.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
