// Stand-in for the statistics server: records every statistics post as one JSON line in <recordDir>/statistics.jsonl.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * POST /statistics/v1 with any JSON body: the body is appended to the record file and answered {"status":0};
 * a body that is not JSON gets HTTP 400 and is not recorded.
 */
public class StatisticsStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Path recordFile;

    private StatisticsStub(int port, Path recordDir) throws IOException {
        Files.createDirectories(recordDir);
        recordFile = recordDir.resolve("statistics.jsonl");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/statistics/v1", this::post);
        server.start();
        log("Statistics stand-in on port " + getPort() + ", records in " + recordFile.toAbsolutePath());
    }

    /** Starts the server; port 0 picks a free one. */
    public static StatisticsStub start(int port, Path recordDir) throws IOException {
        return new StatisticsStub(port, recordDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The file the posts are appended to, one JSON object a line. */
    public Path getRecordFile() {
        return recordFile;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    private void post(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "");
            return;
        }
        JsonNode body;
        try {
            body = MAPPER.readTree(ex.getRequestBody());
        } catch (IOException e) {
            log("post not recorded, not JSON: " + e.getMessage());
            reply(ex, 400, "");
            return;
        }
        synchronized (this) {
            Files.write(recordFile, (MAPPER.writeValueAsString(body) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        log("post recorded: uuid=" + body.path("uuid").asText() + " model=" + body.path("model").asText()
                + " factory number=" + body.path("data").path("kktFactoryNumber").asText()
                + " agent version=" + body.path("data").path("version").asText());
        reply(ex, 200, "{\"status\":0}");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(java.time.LocalDateTime.now().withNano(0) + " " + line);
    }
}
