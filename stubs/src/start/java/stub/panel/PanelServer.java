/*
 * STAND-IN for the panel, a web server that commands routers and is not rebuilt here. One small
 * HTTP server on this machine, JDK only, that answers the calls the app makes over HTTP: the
 * version check and the assistant API. Its answers are computed from what it is sent: a voice
 * turn's reply tells how long the recording was, proposes one action and carries one panel link,
 * and its spoken audio is the recording echoed back.
 *
 * Standalone: java stubs/src/start/java/stub/panel/PanelServer.java [port] [latest version]
 * The app reaches it through PanelRoute, which points https://app.panel.example at it.
 */
package stub.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PanelServer {

    /** The panel's own address, as the app knows it. */
    public static final String BASE = "https://app.panel.example";
    /** The session cookie the panel sets at sign-in; its value names the account. */
    public static final String SESSION_COOKIE = "panel_session";

    private final HttpServer http;
    private final String latestVersion;
    /** Accounts that have the assistant switched off: their session call is refused with 403. */
    public final Set<String> switchedOff = new HashSet<>();
    /** Every diagnostic event the app posted, in order. */
    public final List<String> diagnostics = new ArrayList<>();

    private int conversation = 0;
    private int turns = 0;
    private int polls = 0;
    private byte[] lastRecording = new byte[0];
    private String lastReply = "";
    private final Map<Integer, String> decided = new HashMap<>();

    public PanelServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        PanelServer server = new PanelServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "1.2.8");
        System.out.println("Panel stand-in on http://127.0.0.1:" + server.port());
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("/app/version")) {
                json(ex, 200, "{\"version\":\"" + latestVersion + "\",\"url\":\"" + BASE
                        + "/download/panel-" + latestVersion + ".apk\"}");
                return;
            }
            if (!path.startsWith("/assistant/")) {
                json(ex, 404, "{}");
                return;
            }
            String account = account(ex.getRequestHeaders().getFirst("Cookie"));
            if (account == null) {
                json(ex, 401, "{\"message\":\"Unauthenticated.\"}");
                return;
            }
            route(ex, path, account, body);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, String account, byte[] body) throws IOException {
        Matcher action = Pattern.compile("/assistant/actions/(\\d+)/(confirm|reject)").matcher(path);
        if (path.equals("/assistant/session")) {
            if (switchedOff.contains(account)) {
                json(ex, 403, "{\"message\":\"Forbidden.\"}");
                return;
            }
            json(ex, 200, "{\"allowed\":true," + conversationUrls()
                    + ",\"start_url\":\"" + BASE + "/assistant/start\""
                    + ",\"confirm_url\":\"" + BASE + "/assistant/actions/__ID__/confirm\""
                    + ",\"reject_url\":\"" + BASE + "/assistant/actions/__ID__/reject\""
                    + ",\"max_seconds\":8,\"language\":\"en\",\"actions\":[]}");
        } else if (path.equals("/assistant/start")) {
            conversation++;
            json(ex, 200, "{" + conversationUrls() + "}");
        } else if (path.equals("/assistant/voice/" + conversation)) {
            lastRecording = audioPart(body, ex.getRequestHeaders().getFirst("Content-Type"));
            turns++;
            polls = 0;
            lastReply = String.format("You spoke for %.1f seconds. Shall I restart router %d? "
                    + "The report is at %s/reports/%d?turn=%d.", seconds(lastRecording), turns,
                    BASE, turns, turns);
            json(ex, 200, "{\"state\":\"running\"}");
        } else if (path.equals("/assistant/answer/" + conversation)) {
            polls++;
            String audio = polls < 2 ? "\"audio\":\"pending\""
                    : "\"audio\":\"ready\",\"audio_url\":\"" + BASE + "/assistant/audio/" + turns + "\"";
            json(ex, 200, "{\"state\":\"done\",\"reply\":\"" + lastReply + "\",\"language\":\"en\","
                    + "\"actions\":[{\"id\":" + turns + ",\"summary\":\"Restart router " + turns
                    + "\"}]," + audio + "}");
        } else if (path.equals("/assistant/audio/" + turns)) {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            send(ex, 200, lastRecording);
        } else if (action.matches()) {
            int id = Integer.parseInt(action.group(1));
            boolean confirm = action.group(2).equals("confirm");
            decided.put(id, confirm ? "done" : "rejected");
            json(ex, 200, "{\"ok\":true,\"status\":\"" + decided.get(id) + "\",\"spoken\":\""
                    + (confirm ? "Router " + id + " is restarting." : "") + "\"}");
        } else if (path.equals("/assistant/diagnostics")) {
            String report = new String(body, StandardCharsets.UTF_8);
            Matcher event = Pattern.compile("\"event\":\"([^\"]*)\"").matcher(report);
            diagnostics.add(event.find() ? event.group(1) : report);
            json(ex, 200, "{\"ok\":true}");
        } else {
            json(ex, 404, "{}");
        }
    }

    private String conversationUrls() {
        return "\"voice_url\":\"" + BASE + "/assistant/voice/" + conversation + "\""
                + ",\"answer_url\":\"" + BASE + "/assistant/answer/" + conversation + "\"";
    }

    private static String account(String cookies) {
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            part = part.trim();
            if (part.startsWith(SESSION_COOKIE + "=") && part.length() > SESSION_COOKIE.length() + 1) {
                return part.substring(SESSION_COOKIE.length() + 1);
            }
        }
        return null;
    }

    /** The bytes of the multipart field named audio. */
    private static byte[] audioPart(byte[] body, String type) throws IOException {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int field = text.indexOf("name=\"audio\"");
        if (field < 0) throw new IOException("no audio field");
        int start = text.indexOf("\r\n\r\n", field) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, start, end - start);
        return out.toByteArray();
    }

    /** Length of a WAV recording: its data bytes over the byte rate in its header. */
    private static double seconds(byte[] wav) {
        if (wav.length < 44) return 0;
        int byteRate = ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return byteRate <= 0 ? 0 : (wav.length - 44) / (double) byteRate;
    }

    private static void json(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
