// A small working replacement of the Drive v3 server on this machine, serving only the four
// requests DriveBackup sends: list by name in appDataFolder, newest first; multipart create; media
// PATCH update; alt=media download. Files are kept in memory per bearer token.
// Runs on its own after the build: java -cp target/classes drive.DriveServer PORT
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {
    private static final class File {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String name;
        byte[] content;
        Instant modified;
        long order;
    }

    private final Map<String, List<File>> drives = new HashMap<>();
    private final HttpServer server;
    private long changes;

    /** Listens on 127.0.0.1 at the port; 0 takes a free one. */
    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token is accepted and gets its own empty file list on first
            // use. Real Drive checks the token with Google and answers 401 for one it does not
            // know.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                send(exchange, 401, "{\"error\":{\"code\":401}}");
                return;
            }
            List<File> files = drives.computeIfAbsent(auth.substring(7), token -> new ArrayList<>());
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("GET".equals(method) && "/drive/v3/files".equals(path)) {
                send(exchange, 200, list(files, query));
            } else if ("POST".equals(method) && "/upload/drive/v3/files".equals(path)
                    && "multipart".equals(query.get("uploadType"))) {
                File file = create(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (file == null) {
                    send(exchange, 400, "{\"error\":{\"code\":400}}");
                    return;
                }
                files.add(file);
                send(exchange, 200, describe(file));
            } else {
                File file = path.matches("/(upload/)?drive/v3/files/[A-Za-z0-9_-]+") ? find(files, path.substring(path.lastIndexOf('/') + 1)) : null;
                if (file == null) {
                    send(exchange, 404, "{\"error\":{\"code\":404}}");
                } else if ("PATCH".equals(method) && path.startsWith("/upload/") && "media".equals(query.get("uploadType"))) {
                    touch(file, body);
                    send(exchange, 200, describe(file));
                } else if ("GET".equals(method) && !path.startsWith("/upload/") && "media".equals(query.get("alt"))) {
                    exchange.sendResponseHeaders(200, file.content.length);
                    exchange.getResponseBody().write(file.content);
                } else {
                    send(exchange, 400, "{\"error\":{\"code\":400}}");
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /** The files in appDataFolder named as the q parameter asks, newest first, pageSize at most. */
    private static String list(List<File> files, Map<String, String> query) {
        // Only a name = '…' clause of q is read, and the spaces, orderBy and fields parameters are
        // ignored. Real Drive parses its whole query language, lists appDataFolder files only when
        // spaces names that folder, and returns only the requested fields.
        Matcher name = Pattern.compile("name = '([^']*)'").matcher(query.getOrDefault("q", ""));
        String wanted = name.find() ? name.group(1) : null;
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        StringBuilder out = new StringBuilder("{\"files\":[");
        files.stream().filter(file -> wanted == null || wanted.equals(file.name))
                .sorted((a, b) -> Long.compare(b.order, a.order)).limit(size)
                .forEach(file -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",")
                        .append("{\"id\":\"").append(file.id).append("\",\"modifiedTime\":\"").append(file.modified).append("\"}"));
        return out.append("]}").toString();
    }

    /** A multipart/related body: the metadata part, then the content part. */
    private File create(String type, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) return null;
        String[] parts = new String(body, StandardCharsets.UTF_8).split("\r?\n?--" + Pattern.quote(boundary.group(1)));
        if (parts.length < 3) return null;
        String meta = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(meta);
        if (!name.find() || !meta.contains("appDataFolder")) return null;
        File file = new File();
        file.name = name.group(1);
        // The content part passes through a UTF-8 string, so bytes that are not valid UTF-8 come
        // back changed. Real Drive stores the uploaded bytes exactly as sent.
        touch(file, parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void touch(File file, byte[] content) {
        file.content = content;
        file.modified = Instant.now();
        file.order = ++changes;
    }

    private static File find(List<File> files, String id) {
        return files.stream().filter(file -> file.id.equals(id)).findFirst().orElse(null);
    }

    private static String describe(File file) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(file.content)) md5.append(String.format("%02x", b));
        return "{\"id\":\"" + file.id + "\",\"modifiedTime\":\"" + file.modified + "\",\"md5Checksum\":\"" + md5 + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(Integer.parseInt(args[0]));
        System.out.println("Drive replacement on http://127.0.0.1:" + server.port());
    }
}
