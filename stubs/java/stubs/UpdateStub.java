// Stand-in for the update server: lists the patch files of its folder that are newer than the version asked about
// and serves them for download.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Patch files are named {@code <PRODUCT>-<version>.<ext>}, e.g. AGENT-1.0.1.zip or FM16_FIRMWARE-666.0.bin.
 * GET /patches?product=AGENT&version=1.0.0&uuid=… answers {"status":0,"patches":[{"version","file":{"url"}}]}
 * with the files of that product whose version is numerically greater, newest first; GET /files/<name> serves a file.
 * The folder is read on each request, so patches can be dropped in or removed while it runs.
 */
public class UpdateStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Path patchDir;
    private final int port;

    private UpdateStub(int port, Path patchDir) throws IOException {
        this.patchDir = patchDir;
        Files.createDirectories(patchDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/patches", this::patches);
        server.createContext("/files/", this::file);
        server.start();
        log("Update stand-in on port " + this.port + ", patches in " + patchDir.toAbsolutePath());
    }

    /** Starts the server; port 0 picks a free one. */
    public static UpdateStub start(int port, Path patchDir) throws IOException {
        return new UpdateStub(port, patchDir);
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    private void patches(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String product = query.getOrDefault("product", "");
        String version = query.getOrDefault("version", "");

        List<String[]> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(patchDir)) {
            files.map(f -> f.getFileName().toString())
                    .map(UpdateStub::parseName)
                    .filter(p -> p != null && p[0].equals(product) && compare(p[1], version) > 0)
                    .forEach(found::add);
        }
        found.sort(Comparator.<String[], String>comparing(p -> p[1], UpdateStub::compare).reversed());

        List<Map<String, Object>> patches = new ArrayList<>();
        for (String[] p : found) {
            Map<String, Object> patch = new LinkedHashMap<>();
            patch.put("version", p[1]);
            patch.put("file", Map.of("url", "http://127.0.0.1:" + port + "/files/" + p[2]));
            patches.add(patch);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("patches", patches);
        log("patches product=" + product + " version=" + version + " uuid=" + query.get("uuid") + " -> "
                + found.stream().map(p -> p[2]).toList());
        send(ex, 200, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(reply));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path file = patchDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            log("file " + name + " -> not found");
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        log("file " + name + " -> " + Files.size(file) + " bytes");
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    /** {product, version, file name} for "PRODUCT-version.ext", else null. */
    private static String[] parseName(String name) {
        int dash = name.indexOf('-');
        int dot = name.lastIndexOf('.');
        if (dash <= 0 || dot <= dash + 1) {
            return null;
        }
        return new String[]{name.substring(0, dash), name.substring(dash + 1, dot), name};
    }

    /** Compares dotted versions part by part as numbers; missing or non-numeric parts count 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(pa, i), number(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(String line) {
        System.out.println(java.time.LocalDateTime.now().withNano(0) + " " + line);
    }
}
