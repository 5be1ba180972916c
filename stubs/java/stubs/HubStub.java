// Stand-in for the hub (the cabinet server, "Кабинет"): answers the agent's hub API under /api from state it keeps
// per device UUID, hands out the tasks an operator queues and records the reports and task results it receives.
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

/**
 * POST /api/&lt;method&gt;/v&lt;n&gt; with {"uuid","data"} answers {"result","data"}. register/v1 takes the one-time code
 * (a new one is printed and written to &lt;stateDir&gt;/code once it is used); any other call from a device that is not
 * registered gets NEED_REGISTERED, and the first call after the stand-in starts gets NEED_HANDSHAKE until the device
 * sends handshake/v2. Devices are kept in &lt;stateDir&gt;/devices.json; every report, task result, register and
 * unregister goes as one JSON line into &lt;stateDir&gt;/records.jsonl.
 * Operator: drop a .json file holding a task or a list of tasks into &lt;stateDir&gt;/tasks/ (handed out on the next
 * poll of a registered device, then moved to tasks/sent/), or POST it to /queue (?uuid=… for one device);
 * POST /refuse-reports?on=true|false, or the file &lt;stateDir&gt;/refuse-reports, makes registration_report answer
 * REQUEST_FAILURE.
 */
public class HubStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final JsonNode hubData;
    private final Path stateDir;
    private final Path tasksDir;
    private final Path records;
    private final Path devicesFile;
    private final ObjectNode devices;
    /** Tasks for any registered device (the tasks folder and /queue without uuid) and for one device */
    private final Deque<JsonNode> sharedQueue = new ArrayDeque<>();
    private final Map<String, Deque<JsonNode>> deviceQueues = new HashMap<>();
    private final Map<Long, String> taskTypes = new HashMap<>();
    /** Devices that sent a handshake since the stand-in started */
    private final Set<String> handshaken = new HashSet<>();
    private String code;
    private long nextTaskId;
    private boolean refuseReports;

    private HubStub(int port, String code, Path dataFile, Path stateDir) throws IOException {
        this.code = code;
        this.hubData = MAPPER.readTree(dataFile.toFile());
        this.stateDir = stateDir;
        this.tasksDir = stateDir.resolve("tasks");
        this.records = stateDir.resolve("records.jsonl");
        this.devicesFile = stateDir.resolve("devices.json");
        Files.createDirectories(tasksDir.resolve("sent"));
        ObjectNode state = Files.exists(devicesFile) ? (ObjectNode) MAPPER.readTree(devicesFile.toFile()) : MAPPER.createObjectNode();
        devices = state.has("devices") ? (ObjectNode) state.get("devices") : state.putObject("devices");
        nextTaskId = state.path("nextTaskId").asLong(1);
        Files.writeString(stateDir.resolve("code"), code + "\n");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/queue", this::queueRequest);
        server.createContext("/refuse-reports", this::refuseRequest);
        server.start();
        System.out.println("Код подключения к Кабинету: " + code);
        log("Hub stand-in on http://127.0.0.1:" + getPort() + "/api, state in " + stateDir.toAbsolutePath());
    }

    /** Starts the server; port 0 picks a free one. */
    public static HubStub start(int port, String code, Path dataFile, Path stateDir) throws IOException {
        return new HubStub(port, code, dataFile, stateDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized String getCode() {
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * {@code java stubs.HubStub <port> <code> <dataFile> <stateDir>}; {@code java stubs.HubStub regnum <inn>
     * <factoryNumber> [ordinal]} prints a registration number that passes the agent's check.
     */
    public static void main(String[] args) throws IOException {
        if (args[0].equals("regnum")) {
            System.out.println(regNumber(args.length > 3 ? args[3] : "1", args[1], args[2]));
            return;
        }
        start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]));
    }

    /** KKT registration number: 10-digit ordinal + CRC-16/CCITT of ordinal, INN (12) and factory number (20). */
    public static String regNumber(String ordinal, String inn, String factoryNumber) {
        String head = String.format("%010d", Long.parseLong(ordinal));
        String source = head + String.format("%12s", inn).replace(' ', '0') + String.format("%20s", factoryNumber).replace(' ', '0');
        int crc = 0xFFFF;
        for (byte b : source.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return head + String.format("%06d", crc);
    }

    /** Queues a task or a list of tasks; uuid null means the next registered device that polls. */
    public synchronized void queue(String json, String uuid) throws IOException {
        Deque<JsonNode> queue = uuid == null ? sharedQueue : deviceQueues.computeIfAbsent(uuid, u -> new ArrayDeque<>());
        JsonNode node = MAPPER.readTree(json);
        for (JsonNode task : node.isArray() ? node : MAPPER.createArrayNode().add(node)) {
            ObjectNode t = (ObjectNode) task;
            if (t.path("taskId").asLong() == 0) {
                t.put("taskId", nextTaskId);
            }
            nextTaskId = Math.max(nextTaskId, t.get("taskId").asLong() + 1);
            taskTypes.put(t.get("taskId").asLong(), t.path("type").asText());
            queue.add(t);
            log("Queued task " + t + (uuid != null ? " for " + uuid : ""));
        }
        saveDevices();
    }

    public synchronized void setRefuseReports(boolean on) {
        refuseReports = on;
        log("Registration reports are " + (on ? "refused" : "taken"));
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        JsonNode body = MAPPER.readTree(ex.getRequestBody().readAllBytes());
        String uuid = body.path("uuid").asText(null);
        JsonNode data = body.path("data");
        ObjectNode device = uuid == null ? null : (ObjectNode) devices.get(uuid);
        boolean registered = device != null && device.path("registered").asBoolean();
        ObjectNode reply = MAPPER.createObjectNode().put("result", "OK");

        if (uuid == null) {
            reply.put("result", "REQUEST_FAILURE");
        } else if (method.equals("register/v1")) {
            if (!code.equals(data.path("pin").asText())) {
                log("Wrong code " + data.path("pin").asText() + " from " + uuid);
                reply.put("result", "USER_FAILURE");
            } else {
                devices.putObject(uuid).put("registered", true).put("owner", hubData.path("owner").asText())
                        .put("modelName", data.path("modelName").asText());
                record(uuid, method, "OK", data);
                reply.putObject("data").put("owner", hubData.path("owner").asText());
                code = String.format("%05d", new Random().nextInt(100000));
                Files.writeString(stateDir.resolve("code"), code + "\n");
                System.out.println("Новый код подключения к Кабинету: " + code);
            }
        } else if (!registered) {
            reply.put("result", "NEED_REGISTERED");
        } else if (method.equals("handshake/v2")) {
            handshaken.add(uuid);
        } else if (!handshaken.contains(uuid)) {
            reply.put("result", "NEED_HANDSHAKE");
        } else {
            switch (method) {
                case "unregister/v1":
                    device.put("registered", false);
                    record(uuid, method, "OK", data);
                    break;
                case "who_am_i/v1":
                    reply.putObject("data").put("owner", device.path("owner").asText());
                    break;
                case "poll/v3":
                    reply.putObject("data").set("tasks", poll(uuid, data.path("taskResults")));
                    break;
                case "kkt_register_info/v1":
                    ObjectNode info = reply.putObject("data");
                    info.set("shopInfo", hubData.get("shopInfo"));
                    info.set("kktRegistrationInfo", hubData.get("kktRegistrationInfo"));
                    break;
                case "registration_report/v1":
                    if (refuseReports || Files.exists(stateDir.resolve("refuse-reports"))) {
                        reply.put("result", "REQUEST_FAILURE");
                    }
                    record(uuid, method, reply.get("result").asText(), data);
                    break;
                case "cash_info_report/v1":
                case "counters_report/v1":
                case "make_order/v1":
                    record(uuid, method, "OK", data);
                    break;
                default:
                    log("Unknown method " + method);
                    send(ex, 404, "{}");
                    return;
            }
        }
        if (!method.equals("poll/v3") || !reply.get("result").asText().equals("OK")) {
            log(method + " " + uuid + " -> " + reply.get("result").asText());
        }
        saveDevices();
        send(ex, 200, MAPPER.writeValueAsString(reply));
    }

    /** Records the task results and hands out this device's tasks, the shared ones and those of the folder. */
    private ArrayNode poll(String uuid, JsonNode taskResults) throws IOException {
        for (JsonNode result : taskResults) {
            ObjectNode r = ((ObjectNode) result.deepCopy()).put("taskType", taskTypes.get(result.path("taskId").asLong()));
            record(uuid, "task_result", result.path("result").asText(), r);
        }
        List<Path> files = new ArrayList<>();
        try (Stream<Path> list = Files.list(tasksDir)) {
            list.filter(f -> f.toString().endsWith(".json") && Files.isRegularFile(f)).sorted().forEach(files::add);
        }
        for (Path file : files) {
            try {
                queue(Files.readString(file), null);
            } catch (IOException | RuntimeException e) {
                log("Bad task file " + file.getFileName() + ": " + e.getMessage());
            }
            Files.move(file, tasksDir.resolve("sent").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        ArrayNode tasks = MAPPER.createArrayNode();
        for (Deque<JsonNode> queue : List.of(deviceQueues.getOrDefault(uuid, new ArrayDeque<>()), sharedQueue)) {
            while (!queue.isEmpty()) {
                tasks.add(queue.poll());
            }
        }
        if (!tasks.isEmpty()) {
            record(uuid, "tasks_sent", "OK", tasks);
        }
        return tasks;
    }

    private void record(String uuid, String method, String result, JsonNode data) throws IOException {
        ObjectNode line = MAPPER.createObjectNode().put("time", LocalDateTime.now().withNano(0).toString())
                .put("uuid", uuid).put("method", method).put("result", result);
        line.set("data", data);
        String text = MAPPER.writeValueAsString(line);
        Files.writeString(records, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log("Recorded " + (text.length() > 600 ? text.substring(0, 600) + "…" : text));
    }

    private void saveDevices() throws IOException {
        ObjectNode state = MAPPER.createObjectNode().put("nextTaskId", nextTaskId);
        state.set("devices", devices);
        Files.writeString(devicesFile, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(state));
    }

    private void queueRequest(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : null;
        try {
            queue(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), uuid);
            send(ex, 200, "{\"result\":\"OK\"}");
        } catch (IOException | RuntimeException e) {
            send(ex, 400, "{\"result\":\"REQUEST_FAILURE\",\"message\":" + MAPPER.writeValueAsString(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void refuseRequest(HttpExchange ex) throws IOException {
        setRefuseReports("on=true".equals(ex.getRequestURI().getQuery()));
        send(ex, 200, "{\"result\":\"OK\"}");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String line) {
        System.out.println(LocalDateTime.now().withNano(0) + " " + line);
    }
}
