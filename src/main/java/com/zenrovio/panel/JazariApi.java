/*
 * Makes the HTTP calls a voice turn needs with HttpURLConnection, sharing the WebView's
 * CookieManager session. Every public method goes through send. It copies the stored cookies and
 * the decoded XSRF-TOKEN into headers and writes any body. It then saves any Set-Cookie replies
 * back to the store. A redirect or a 401, 403 or 419 becomes Refused; any other status of 400 or
 * more becomes a plain IOException. The JSON methods decode the reply as UTF-8 and require it to
 * be a JSON object.
 */
package com.zenrovio.panel;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The few calls a voice turn needs, over the same session the panel uses.
 *
 * Each request borrows the WebView's cookies and stores any cookies it gets
 * back, so one login serves both the panel and Jazari. When the session is
 * not accepted every call throws {@link Refused}.
 */
final class JazariApi {

    /** A 401/403/419 or a redirect: the session came back refused, not merely broken. */
    static final class Refused extends IOException {
        /**
         * Holds the refusing HTTP status, so callers can tell the cases apart.
         */
        final int status;
        Refused(int status) { super("HTTP " + status); this.status = status; }
    }

    private final String userAgent;

    JazariApi(String userAgent) { this.userAgent = userAgent; }

    JSONObject getJson(String url) throws IOException, JSONException {
        // A reply that is not a JSON object throws JSONException.
        return new JSONObject(new String(send("GET", url, null, null), StandardCharsets.UTF_8));
    }

    JSONObject postJson(String url, JSONObject body) throws IOException, JSONException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(
                new String(send("POST", url, "application/json", out), StandardCharsets.UTF_8));
    }

    /** Multipart, with the audio sent as a file field. */
    JSONObject postRecording(String url, byte[] wav, boolean wantsSpeech)
            throws IOException, JSONException {
        // A time-based boundary. The same string opens each part and, with two trailing dashes,
        // closes the body.
        String boundary = "----Jazari" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two parts: "speak" is 1 or 0 according to wantsSpeech, and "audio" carries the WAV bytes
        // as question.wav.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"speak\"\r\n\r\n"
                + (wantsSpeech ? "1" : "0") + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"audio\"; "
                + "filename=\"question.wav\"\r\nContent-Type: audio/wav\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        body.write(wav);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] reply = send("POST", url, "multipart/form-data; boundary=" + boundary,
                body.toByteArray());
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /**
     * Returns the raw reply body for non-JSON content, with the same session and error handling.
     */
    byte[] getBytes(String url) throws IOException {
        return send("GET", url, null, null);
    }

    private byte[] send(String method, String url, String type, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Allows 15 s to connect and 60 s between reads.
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        // Redirects are not followed, so a 3xx reaches the status check below and is reported as
        // Refused.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Accept", "application/json");
        // Marks the request as AJAX so the server answers with JSON.
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        // The WebView is logged in; borrow its session.
        CookieManager cookies = CookieManager.getInstance();
        // Looks up the cookies stored for this exact url; null means none are stored, and then
        // neither the Cookie nor the CSRF header is sent.
        String jar = cookies.getCookie(url);
        if (jar != null) {
            conn.setRequestProperty("Cookie", jar);
            // The CSRF token is sent back as a header, decoded from its cookie.
            String xsrf = cookieValue(jar, "XSRF-TOKEN");
            if (xsrf != null) {
                // The cookie value is percent-encoded, so it is URL-decoded before being sent; for
                // example %3D becomes =.
                conn.setRequestProperty("X-XSRF-TOKEN",
                        URLDecoder.decode(xsrf, "UTF-8"));
            }
        }

        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            // Fixed-length streaming sends a Content-Length header and writes the body without an
            // extra buffered copy.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }

        int status = conn.getResponseCode();
        // Cookies are stored before the status check, so even a refused reply updates the shared
        // store.
        keepCookies(cookies, url, conn.getHeaderFields());

        // A redirect, 401, 403 or the CSRF 419 all mean the session is not good.
        if (status == 401 || status == 403 || status == 419
                || (status >= 300 && status < 400)) {
            conn.disconnect();
            throw new Refused(status);
        }

        // Statuses of 400 or more are read from the error stream, which may be null; a null stream
        // gives an empty body.
        InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] data = stream == null ? new byte[0] : readAll(stream);
        conn.disconnect();
        // The error body is read and then discarded, which also frees the connection, before the
        // generic failure is thrown.
        if (status >= 400) throw new IOException("HTTP " + status);
        return data;
    }

    private static void keepCookies(CookieManager store, String url,
                                    Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // The status line appears under a null key; header names are compared
            // case-insensitively.
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String cookie : e.getValue()) store.setCookie(url, cookie);
        }
        // Flushes so the updated cookies are also persisted for the WebView.
        store.flush();
    }

    /**
     * Returns the first matching value, or null if there is none. Example: "a=1; XSRF-TOKEN=abc"
     * gives "abc". Matching on name plus "=" skips a cookie whose name only begins with the same
     * text.
     */
    private static String cookieValue(String jar, String name) {
        for (String part : jar.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Reads in 16 KiB chunks until end of stream, then closes it.
        byte[] chunk = new byte[16 * 1024];
        int read;
        while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
        in.close();
        return buffer.toByteArray();
    }
}
