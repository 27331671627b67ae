// Stand-in for Google Drive's REST API v3 (www.googleapis.com), which can't be reached here: an
// HTTP server on 127.0.0.1 and a free port, keeping the files in memory, answering the calls the
// Drive backup (app.drivebackup.DriveBackupTask) makes — files.list with its two q forms,
// files.create, files.update as a resumable upload — for any bearer token. Point the app at it
// with the system property drive.root.url = getRootUrl(). failWith(status) makes every call fail.
// Start: java -cp <classes and gson> localserver.DriveServer
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Requests run one at a time through the synchronized handle. It routes by method, taking
 * X-HTTP-Method-Override first, and by path over three maps keyed by file id: the metadata, the
 * finished content and the open upload sessions.
 */
public class DriveServer {
    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
    private int nextId = 1;
    private int failWith = 0;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Every call answers this HTTP status from now on; 0 answers normally again. */
    public synchronized void failWith(int status) {
        failWith = status;
    }

    /** The content of the file of that name, or null. */
    public synchronized byte[] getContent(String name) {
        for (JsonObject file : files.values())
            if (file.get("name").getAsString().equals(name)) return contents.get(file.get("id").getAsString());
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange);
        if (failWith != 0) {
            send(exchange, failWith, "{\"error\":{\"code\":" + failWith + ",\"message\":\"failWith\"}}");
        } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
            send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"no token\"}}");
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            // Unlike Drive, which pages its results and returns only a few fields unless asked,
            // this answers every match at once with its whole stored metadata and ignores
            // pageToken and fields.
            send(exchange, 200, list(query(exchange).get("q")).toString());
        } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
            JsonObject file = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // Ids here are f1, f2 and so on in order of creation, not Drive's opaque ids.
            file.addProperty("id", "f" + nextId++);
            files.put(file.get("id").getAsString(), file);
            send(exchange, 200, file.toString());
        } else if (method.equals("PATCH") && path.startsWith("/upload/drive/v3/files/") && files.containsKey(path.substring(23))) {
            // Resumable upload, first step: the new metadata now, the content at the session URL.
            JsonObject file = files.get(path.substring(23));
            // The uploadType query parameter, which Drive requires on upload paths, is not checked
            // here.
            JsonObject metadata = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String key : metadata.keySet()) file.add(key, metadata.get(key));
            sessions.put(path.substring(23), new ByteArrayOutputStream());
            exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/session/" + path.substring(23));
            send(exchange, 200, "");
        } else if (method.equals("PUT") && path.startsWith("/upload/session/") && sessions.containsKey(path.substring(16))) {
            String id = path.substring(16);
            ByteArrayOutputStream received = sessions.get(id);
            received.write(body);
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
            if (!total.equals("*") && received.size() < Long.parseLong(total)) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                send(exchange, 308, "");
            } else {
                contents.put(id, received.toByteArray());
                sessions.remove(id);
                send(exchange, 200, files.get(id).toString());
            }
        } else {
            send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"not found\"}}");
        }
    }

    /** Files matching q: mimeType='…' and trashed=false [and '…' in parents] (nothing is ever trashed). */
    private JsonObject list(String q) {
        Matcher mimeType = Pattern.compile("mimeType='([^']*)'").matcher(q == null ? "" : q);
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q == null ? "" : q);
        String wantedType = mimeType.find() ? mimeType.group(1) : null;
        String wantedParent = parent.find() ? parent.group(1) : null;
        JsonArray found = new JsonArray();
        for (JsonObject file : files.values()) {
            if (wantedType != null && !wantedType.equals(file.get("mimeType").getAsString())) continue;
            if (wantedParent != null && !(file.has("parents") && file.get("parents").toString().contains("\"" + wantedParent + "\""))) continue;
            found.add(file);
        }
        JsonObject answer = new JsonObject();
        answer.add("files", found);
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("-Ddrive.root.url=" + new DriveServer().getRootUrl());
    }
}
