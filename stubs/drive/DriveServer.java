/*
 * Replacement for the Google Drive server, which can't be had here: a small HTTP server on this
 * machine (127.0.0.1) that keeps its files in memory. It answers the calls the app makes: the
 * Drive v3 files list (by name and mime type), create and get, and the resumable upload (a
 * session opened with the metadata, then the bytes in Content-Range chunks, answered with 308 and
 * the stored Range until the last one). Any bearer token is taken; a request without one is
 * refused, except the chunks, which the session's URL admits. The app reaches it through the
 * Drive root URL setting (GoogleDriveManager).
 */
package drive;

import com.sun.net.httpserver.HttpExchange;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    private static final Pattern QUERY_VALUE = Pattern.compile("(name|mimeType) ?= ?'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-\\d+/(\\d+)");

    private final HttpServer server;
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> received = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the app's Drive root URL setting. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD path" of each request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The bytes of the uploaded file with this name, or null. */
    public synchronized byte[] content(String name) {
        for (Map.Entry<String, JSONObject> file : files.entrySet()) {
            if (name.equals(file.getValue().optString("name"))) return contents.get(file.getKey());
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(method + " " + path);
        try {
            byte[] body = read(exchange);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/upload/drive/v3/files") && method.equals("PUT")) {
                upload(exchange, query.replaceAll(".*upload_id=", ""), body);
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                respond(exchange, 401, new JSONObject().put("error", "no token"));
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                respond(exchange, 200, new JSONObject().put("files", list(query == null ? "" : query)));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                respond(exchange, 200, create(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                JSONObject file = files.get(path.substring("/drive/v3/files/".length()));
                respond(exchange, file == null ? 404 : 200, file == null ? new JSONObject().put("error", "not found") : file);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                received.put(id, new ByteArrayOutputStream());
                exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                respond(exchange, 200, null);
            } else {
                respond(exchange, 404, new JSONObject().put("error", "unknown call"));
            }
        } catch (JSONException e) {
            respond(exchange, 400, null);
        }
    }

    private JSONArray list(String query) {
        String name = null, mimeType = null;
        for (Matcher m = QUERY_VALUE.matcher(query); m.find(); ) {
            String value = m.group(2).replaceAll("\\\\(.)", "$1");
            if (m.group(1).equals("name")) name = value; else mimeType = value;
        }
        JSONArray result = new JSONArray();
        List<JSONObject> all = new ArrayList<>(files.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject file = all.get(i);
            if ((name == null || name.equals(file.optString("name")))
                    && (mimeType == null || mimeType.equals(file.optString("mimeType")))) {
                result.put(file);
            }
        }
        return result;
    }

    private JSONObject create(JSONObject metadata, byte[] content) throws JSONException {
        String id = UUID.randomUUID().toString().replace("-", "");
        metadata.put("id", id);
        files.put(id, metadata);
        if (content != null) contents.put(id, content);
        return metadata;
    }

    /** One chunk of a resumable upload; a chunk that doesn't start at the stored end is not kept. */
    private void upload(HttpExchange exchange, String id, byte[] chunk) throws IOException, JSONException {
        ByteArrayOutputStream stored = received.get(id);
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (stored == null || !range.matches()) {
            respond(exchange, 404, new JSONObject().put("error", "no such upload"));
            return;
        }
        if (Long.parseLong(range.group(1)) == stored.size()) {
            stored.write(chunk);
        }
        if (stored.size() < Long.parseLong(range.group(2))) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (stored.size() - 1));
            respond(exchange, 308, null);
            return;
        }
        received.remove(id);
        respond(exchange, 200, create(sessions.remove(id), stored.toByteArray()));
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
