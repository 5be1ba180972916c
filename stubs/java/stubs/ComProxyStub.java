/*
 * Stand-in for the ComProxy routing service and the Pirit-protocol fiscal printer behind it: the printer is
 * answered over TCP, as ComProxy forwards it, from an in-memory device that the commands change; ComProxy's own
 * info (status and version) is served over HTTP on 127.0.0.1:5321. The starting state is read from a properties
 * file (stubs/device.properties; its comments list the keys). Given a state file, the device writes its state there
 * as the commands change it and starts from it when it is there, so a restart of the service keeps its memory.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device state is a map under the keys of the data file; commands read and change it. Usage:
 * {@code ComProxyStub <tcpPort> <dataFile> [httpPort, default 5321; 0 = no HTTP info] [stateFile]}, or
 * {@link #start(int, Path, int)} and {@link #stop()} in-process.
 */
public class ComProxyStub {
    private static final Logger log = LoggerFactory.getLogger(ComProxyStub.class);

    private static final Charset CP866 = Charset.forName("IBM866");
    private static final int STX = 0x02, ETX = 0x03, FS = 0x1C;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("ddMMyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss");
    /** Configuration tables (GET/SET_CONFIGURATION_TABLE, index 0) and the state keys that hold them. */
    private static final Map<Integer, String> TABLES = Map.ofEntries(
            Map.entry(30, "shop.organization"), Map.entry(31, "shop.address"), Map.entry(32, "shop.payment.place"),
            Map.entry(40, "ofd.host"), Map.entry(41, "ofd.port"), Map.entry(42, "ofd.name"), Map.entry(43, "ofd.inn"),
            Map.entry(44, "ofd.sender.email"), Map.entry(45, "fns.url"), Map.entry(46, "automat.number"),
            Map.entry(47, "qr.template"));
    /** Commands a device answers before START_WORK. */
    private static final Set<Integer> BEFORE_START_WORK = Set.of(0x00, 0x06, 0x10, 0x13);

    private final Map<String, String> state = new HashMap<>();
    /** Where the state is kept between starts; null keeps it in memory only. */
    private final Path stateFile;
    private Map<String, String> saved = Map.of();
    private final LocalDate startDay = LocalDate.now();
    private final ServerSocket server;
    private final HttpServer http;
    private final Thread acceptor;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    private int detailedCode;
    private String detailedMessage = "";

    /** A device error: the reply's error code, and the detail that GET_DETAILED_ERROR_INFO then gives. */
    private static class DeviceError extends Exception {
        final int code;
        final int detailed;

        DeviceError(int code, int detailed, String message) {
            super(message);
            this.code = code;
            this.detailed = detailed;
        }

        DeviceError(int code) {
            this(code, 0, "");
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: ComProxyStub <tcpPort> <dataFile> [httpPort, default 5321; 0 = no HTTP info] [stateFile]");
            System.exit(1);
        }
        ComProxyStub stub = new ComProxyStub(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 5321, args.length > 3 ? Paths.get(args[3]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    }

    /** Starts the device on tcpPort (0 = any free port, see getTcpPort) and the HTTP info on httpPort (0 = none). */
    public static ComProxyStub start(int tcpPort, Path dataFile, int httpPort) throws IOException {
        return new ComProxyStub(tcpPort, dataFile, httpPort, null);
    }

    private ComProxyStub(int tcpPort, Path dataFile, int httpPort, Path stateFile) throws IOException {
        this.stateFile = stateFile;
        load(stateFile != null && Files.exists(stateFile) ? stateFile : dataFile);
        http = httpPort > 0 ? startHttp(httpPort) : null;
        server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "comproxy-accept");
        acceptor.start();
        log.info("ComProxy stand-in {}: device on TCP port {}, info {}", state.get("comproxy.version"), getTcpPort(),
                http != null ? "on http://127.0.0.1:" + httpPort + "/" : "off");
    }

    public int getTcpPort() {
        return server.getLocalPort();
    }

    /** The current value of a state key (the data file's keys; fn.expiry and licence.N.expiry hold ddMMyy dates). */
    public synchronized String get(String key) {
        return state.get(key);
    }

    public synchronized void set(String key, String value) {
        state.put(key, value);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            server.close();
            // The port is free only once the thread blocked in accept has left it.
            acceptor.join();
        } catch (IOException e) {
            log.warn("Close: {}", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Like a service process that is ended, the open connections are reset, not closed in order.
        clients.forEach(s -> {
            try {
                s.setSoLinger(true, 0);
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        });
        if (http != null) {
            http.stop(0);
        }
        log.info("ComProxy stand-in stopped");
    }

    private void load(Path dataFile) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        p.stringPropertyNames().forEach(k -> state.put(k, p.getProperty(k).trim()));
        if (dataFile.equals(stateFile)) { // a kept state, its dates as they were
            saved = Map.copyOf(state);
            return;
        }
        // Dates are given in days from today, so the state never goes stale.
        state.put("fn.expiry", daysFromToday(state.get("fn.expiry.days")));
        for (int n = 1; state.containsKey("licence." + n + ".code"); n++) {
            state.put("licence." + n + ".expiry", daysFromToday(state.get("licence." + n + ".expires.days")));
        }
        if (flag("fn.registered")) {
            state.put("fn.registered.at", LocalDateTime.now().toString());
        }
    }

    /** Writes the state into the state file when it changed since the last write. */
    private void save() {
        if (stateFile == null || state.equals(saved)) {
            return;
        }
        Properties p = new Properties();
        p.putAll(state);
        Path written = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        StringWriter text = new StringWriter();
        try {
            p.store(text, "Device state of the ComProxy stand-in; remove this file to start from a fresh device");
            Files.writeString(written, text.toString(), StandardCharsets.UTF_8);
            Files.move(written, stateFile, StandardCopyOption.REPLACE_EXISTING);
            saved = Map.copyOf(state);
        } catch (IOException e) {
            log.warn("State not written to {}: {}", stateFile, e.getMessage());
        }
    }

    private String daysFromToday(String days) {
        return days == null || days.isEmpty() ? "" : startDay.plusDays(Long.parseLong(days)).format(DATE);
    }

    private HttpServer startHttp(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("status", 0);
            info.put("Version ", get("comproxy.version"));
            byte[] body = new ObjectMapper().writeValueAsBytes(info);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "comproxy-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log.error("Accept failed", e);
                }
            }
        }
    }

    /** Reads request frames (STX ... ETX CRC CRC) and writes a reply to each; other bytes are skipped. */
    private void serve(Socket socket) {
        log.info("Client connected: {}", socket.getRemoteSocketAddress());
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != STX) {
                    continue;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                while ((b = in.read()) >= 0 && b != ETX) {
                    frame.write(b);
                }
                int crc1 = in.read();
                int crc2 = in.read();
                if (crc2 < 0) {
                    break;
                }
                byte[] reply = handle(frame.toByteArray(), "" + (char) crc1 + (char) crc2);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            if (running) {
                log.warn("Client connection: {}", e.getMessage());
            }
        } finally {
            clients.remove(socket);
            log.info("Client disconnected");
        }
    }

    /** body: "PIRI", packet id, command (2 hex), fields closed by 0x1C; the CRC covers body and ETX. */
    private byte[] handle(byte[] body, String crcText) {
        if (body.length < 7) {
            return null;
        }
        int id = body[4] & 0xFF;
        int command;
        try {
            command = Integer.parseInt(new String(body, 5, 2, StandardCharsets.US_ASCII), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        int crc = ETX;
        for (byte b : body) {
            crc ^= b & 0xFF;
        }
        List<String> fields = new ArrayList<>();
        for (int i = 7, start = 7; i < body.length; i++) {
            if (body[i] == FS) {
                fields.add(new String(body, start, i - start, CP866));
                start = i + 1;
            }
        }
        int error = 0;
        List<String> result = List.of();
        synchronized (this) {
            try {
                if (!crcText.equalsIgnoreCase(String.format("%02X", crc))) {
                    throw new DeviceError(0x07);
                }
                if (!"PIRI".equals(new String(body, 0, 4, StandardCharsets.US_ASCII))) {
                    throw new DeviceError(0x06);
                }
                result = execute(command, fields);
            } catch (DeviceError e) {
                error = e.code;
                detailedCode = e.detailed;
                detailedMessage = e.getMessage();
            }
            save();
        }
        if (error != 0) {
            log.info("{} {} -> error {} {}", String.format("%02X", command), fields, error, detailedMessage);
        } else {
            log.info("{} {} -> {}", String.format("%02X", command), fields, result);
        }
        return reply(id, command, error, result);
    }

    private static byte[] reply(int id, int command, int error, List<String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(id);
        out.writeBytes(String.format("%02X%02X", command & 0xFF, error & 0xFF).getBytes(StandardCharsets.US_ASCII));
        for (String field : fields) {
            out.writeBytes(field.getBytes(CP866));
            out.write(FS);
        }
        out.write(ETX);
        byte[] frame = out.toByteArray();
        int crc = 0;
        for (int i = 1; i < frame.length; i++) {
            crc ^= frame[i] & 0xFF;
        }
        out.writeBytes(String.format("%02X", crc).getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private List<String> execute(int command, List<String> f) throws DeviceError {
        if (!flag("work.started") && !BEFORE_START_WORK.contains(command)) {
            throw new DeviceError(0x01);
        }
        LocalDateTime now = LocalDateTime.now();
        switch (command) {
            case 0x00: // GET_STATUS: fatal flags, status flags, document state
                // Fatal flags and document state are always 0 here, as this device never fails or
                // opens a document; a real Pirit printer reports its own fatal and document state.
                return List.of("0", String.valueOf(statusFlags()), "0");
            case 0x01: // GET_COUNTERS: 3 sales, 5 returns: cash, then 15 cashless sums
                int counters = intArg(f, 0);
                if (counters != 3 && counters != 5) {
                    throw new DeviceError(0x03);
                }
                String prefix = counters == 3 ? "sales." : "returns.";
                List<String> sums = new ArrayList<>(List.of(String.valueOf(counters), value(prefix + "cash")));
                List<String> cashless = Arrays.asList(value(prefix + "cashless").split(","));
                for (int i = 0; i < 15; i++) {
                    sums.add(i < cashless.size() && !cashless.get(i).isBlank() ? cashless.get(i).trim() : "0.00");
                }
                return sums;
            case 0x02: // GET_INFO
                return List.of(arg(f, 0), info(intArg(f, 0)));
            case 0x06: // GET_DETAILED_ERROR_INFO of the last error
                return List.of(arg(f, 0), String.valueOf(detailedCode), detailedMessage);
            case 0x10: // START_WORK
                state.put("work.started", "true");
                return List.of();
            case 0x11: // GET_CONFIGURATION_TABLE
                return List.of(value(table(f)));
            case 0x12: // SET_CONFIGURATION_TABLE
                state.put(table(f), arg(f, 2));
                return List.of();
            case 0x13: // GET_DATE
                // The date and time come from the host's clock; a real printer answers from its
                // own clock.
                return List.of(now.format(DATE), now.format(TIME));
            case 0x60: // FN_REGISTRATION
                return register(f);
            case 0x71: // CLOSE_FN_ARCHIVE
                if (!flag("fn.registered") || flag("fn.archive.closed")) {
                    throw new DeviceError(0x42);
                }
                if (flag("shift.open")) {
                    throw new DeviceError(0x0F);
                }
                state.put("fn.archive.closed", "true");
                return fiscalDocument();
            case 0x78: // GET_FN_INFO
                return fnInfo(intArg(f, 0));
            case 0x9F: // SET_RESOLVED_OFD_IP (empty = resolve the host again)
                state.put("ofd.resolved.ip", arg(f, 0));
                return List.of();
            case 0xA6: // GET_KKT_CASH_INFO
                return List.of(value("shop.organization"), value("shop.address"), value("shop.inn"),
                        value("fn.number"), value("factory.number"), value("registry.number"), value("tax.mask"),
                        bit(mask("work.mask"), 1) ? "1" : "0", value("ofd.name"), value("ofd.inn"),
                        value("ofd.host"), value("ofd.port"), value("ofd.url"), value("work.mask"),
                        value("fn.expiry"), now.format(DATE), now.format(TIME), value("shop.payment.place"));
            case 0xA7: // GET_KKT_REGISTER_DATA
                return List.of(value("uuid"), value("model.index"), value("model.name"), value("model.readable"),
                        value("registry.name"), value("factory.number"), fnUsed() ? "1" : "0");
            case 0xA8: // SET_KKT_REGISTERED
                state.put("kkt.registered", String.valueOf(intArg(f, 0)));
                return List.of();
            case 0xA9: // GET_KKT_REGISTERED
                return List.of(value("kkt.registered"));
            case 0xAA: // KEY_ACTIVATION: 1 activate a key (always refused), 4 list the licences
                int sub = intArg(f, 0);
                if (sub == 1) {
                    // Every key is refused with code 3 and detail 7, whatever the key is; a real
                    // device activates a key that is valid for it.
                    throw new DeviceError(0x03, 7, "Неверный ключ активации");
                }
                if (sub != 4) {
                    throw new DeviceError(0x03);
                }
                return licences();
            default:
                throw new DeviceError(0x02);
        }
    }

    private long statusFlags() {
        long flags = flag("work.started") ? 0 : 1;
        flags |= flag("fiscal.mode") ? 0 : 2;
        flags |= flag("shift.open") ? 4 : 0;
        flags |= flag("fn.archive.closed") ? 16 : 0;
        flags |= flag("fn.registered") ? 0 : 32;
        return flags;
    }

    private String info(int sub) throws DeviceError {
        switch (sub) {
            case 2: return value("firmware.id");
            case 7: return value("cash.drawer");
            case 21: return value("model.index");
            case 22: return fnUsed() ? "8" : "0";
            case 70: return value("firmware.version");
            default: throw new DeviceError(0x03);
        }
    }

    private List<String> fnInfo(int sub) throws DeviceError {
        switch (sub) {
            case 2: // FN number, phase (1 ready, 3 fiscal, 7 archive closed), warnings (bit 2: over 90% full)
                String phase = !flag("fn.registered") ? "1" : flag("fn.archive.closed") ? "7" : "3";
                return List.of("2", value("fn.number"), phase, flag("fn.almost.full") ? "4" : "0");
            case 4: // registration date and time
                if (value("fn.registered.at").isEmpty()) {
                    throw new DeviceError(0x48);
                }
                LocalDateTime registeredAt = LocalDateTime.parse(value("fn.registered.at"));
                return List.of("4", registeredAt.format(DATE), registeredAt.format(TIME));
            case 7: // OFD exchange: busy flag, unsent documents
                int unsent = Integer.parseInt(value("unsent.documents"));
                return List.of("7", unsent > 0 ? "1" : "0", String.valueOf(unsent));
            case 14: // FN version, serial (1) or test (0), FFD of FN, FFD of registration, FFD of KKT
                return List.of("14", value("fn.version"), flag("fn.test") ? "0" : "1", value("ffd.fn"),
                        flag("fn.registered") ? value("ffd.kkt") : "0", value("ffd.kkt"));
            default:
                throw new DeviceError(0x03);
        }
    }

    /** Fields: 0 type, 1 cashier, 2 cashier INN, 3 registry number, 4 INN, 5 tax mask, 6 work mask, 7-14 requisites. */
    private List<String> register(List<String> f) throws DeviceError {
        int type = intArg(f, 0);
        boolean registered = flag("fn.registered");
        if (type < 0 || type > 2 || f.size() < 7) {
            throw new DeviceError(0x03);
        }
        if (flag("fn.archive.closed") || registered != (type == 1) || flag("fiscal.mode") != (type != 0)) {
            throw new DeviceError(0x42);
        }
        if (flag("shift.open")) {
            throw new DeviceError(0x0F);
        }
        int taxMask = intArg(f, 5);
        int workMask = intArg(f, 6);
        state.put("registry.number", arg(f, 3));
        state.put("shop.inn", arg(f, 4));
        state.put("tax.mask", String.valueOf(taxMask));
        state.put("work.mask", String.valueOf(workMask));
        String[] requisites = {"shop.organization", "shop.address", "shop.payment.place", "ofd.name", "ofd.inn",
                "ofd.sender.email", "fns.url", "automat.number"};
        for (int i = 0; i < requisites.length && 7 + i < f.size(); i++) {
            state.put(requisites[i], f.get(7 + i));
        }
        state.put("fn.registered", "true");
        state.put("fiscal.mode", "true");
        state.put("fn.registered.at", LocalDateTime.now().toString());
        return fiscalDocument();
    }

    /** Writes a fiscal document: FD number, fiscal sign, date, time. It waits for the OFD unless autonomic. */
    private List<String> fiscalDocument() {
        long number = Long.parseLong(value("fd.number").isEmpty() ? "0" : value("fd.number")) + 1;
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DATE);
        String time = now.format(TIME);
        // The fiscal sign here is a CRC32 of FN number, FD number, date and time, and registry
        // number; a real fiscal drive computes it with its own cryptographic key.
        CRC32 sign = new CRC32();
        sign.update((value("fn.number") + ';' + number + ';' + date + time + ';' + value("registry.number"))
                .getBytes(StandardCharsets.US_ASCII));
        state.put("fd.number", String.valueOf(number));
        if (!bit(mask("work.mask"), 1)) {
            // Outside autonomous mode the unsent count only grows here, since this device never
            // exchanges with an OFD; a real device sends the documents and the count falls.
            state.put("unsent.documents", String.valueOf(Integer.parseInt(value("unsent.documents")) + 1));
        }
        return List.of(String.valueOf(number), String.format("%010d", sign.getValue()), date, time);
    }

    /** Sub 4 reply: 4, activated count, count n, then n entries "code;status;description;ddMMyy". */
    private List<String> licences() {
        List<String> entries = new ArrayList<>();
        int activated = 0;
        for (int n = 1; state.containsKey("licence." + n + ".code"); n++) {
            String p = "licence." + n + ".";
            String expiry = value(p + "expiry");
            boolean active = flag(p + "activated");
            boolean notExpired = expiry.isEmpty() || LocalDate.parse(expiry, DATE).isAfter(LocalDate.now());
            int status = active ? (notExpired ? 3 : 1) : 0;
            activated += active ? 1 : 0;
            entries.add(value(p + "code") + ';' + status + ';' + value(p + "description") + ';' + expiry);
        }
        List<String> result = new ArrayList<>(List.of("4", String.valueOf(activated), String.valueOf(entries.size())));
        result.addAll(entries);
        return result;
    }

    private String table(List<String> f) throws DeviceError {
        String key = TABLES.get(intArg(f, 0));
        if (key == null || intArg(f, 1) != 0) {
            throw new DeviceError(0x03);
        }
        return key;
    }

    private boolean fnUsed() {
        return !value("fn.number").isEmpty();
    }

    private String value(String key) {
        return state.getOrDefault(key, "");
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(value(key));
    }

    private int mask(String key) {
        return value(key).isEmpty() ? 0 : Integer.parseInt(value(key));
    }

    private static boolean bit(int value, int bit) {
        return (value >> bit & 1) != 0;
    }

    private static String arg(List<String> f, int index) {
        return index < f.size() ? f.get(index) : "";
    }

    private static int intArg(List<String> f, int index) throws DeviceError {
        try {
            return Integer.parseInt(arg(f, index).trim());
        } catch (NumberFormatException e) {
            throw new DeviceError(0x03);
        }
    }
}
