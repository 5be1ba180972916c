/*
 * Tests HubServerHelper.requestWrapper against a local HTTP server that answers each request with
 * the next canned "status body" string and logs the path asked for. The helper's URL is pointed at
 * that server, and its two constructor callbacks only increment counters, so a test can see which
 * results trigger which callback. Each test gets a fresh server on a free loopback port and the
 * same unregister request.
 */
package ru.cynelin.agent.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.unregister.UnregisterRequest;

class HubServerHelperTest {
    /**
     * Each answer is split at its first space into the status code and the body; a request with no
     * answer queued fails inside the handler.
     */
    private final Deque<String> answers = new ArrayDeque<>();
    private final List<String> paths = new ArrayList<>();
    private final AtomicInteger disconnects = new AtomicInteger();
    private final AtomicInteger updates = new AtomicInteger();
    private final UnregisterRequest request = new UnregisterRequest(UUID.randomUUID());
    private HttpServer server;
    private String url;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            paths.add(ex.getRequestURI().getPath());
            String[] answer = answers.poll().split(" ", 2);
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no response body, which is how "200 " gives an empty reply.
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private HubServerHelper helper() {
        // The first callback is counted as disconnects and the second as updates; the test names
        // them by which result triggers them.
        return new HubServerHelper(disconnects::incrementAndGet, updates::incrementAndGet) {
            @Override
            protected String getUrlToHost() {
                return url;
            }
        };
    }

    private HubResponseResult failure(String... replies) {
        answers.addAll(List.of(replies));
        // Queues the replies in order, then expects HubServerException and returns the result it
        // carries.
        return assertThrows(HubServerException.class, () -> helper().requestWrapper(request)).getResult();
    }

    @Test
    void okReturnsAndAHandshakeRequestIsAnsweredBeforeTheRepeat() {
        answers.add("200 {\"result\":\"OK\"}");
        assertEquals(HubResponseResult.OK, helper().requestWrapper(request).getResult());
        // NEED_HANDSHAKE makes the helper call handshake/v2 and then repeat the request; the
        // logged paths prove that order, and neither callback runs.
        answers.addAll(List.of("200 {\"result\":\"NEED_HANDSHAKE\"}", "200 {\"result\":\"OK\"}", "200 {\"result\":\"OK\"}"));
        assertEquals(HubResponseResult.OK, helper().requestWrapper(request).getResult());
        assertEquals(List.of("/api/unregister/v1", "/api/unregister/v1", "/api/handshake/v2", "/api/unregister/v1"), paths);
        assertEquals(0, disconnects.get() + updates.get());
    }

    @Test
    void otherResultsThrowAndRunTheirCallbacks() {
        assertEquals(HubResponseResult.NEED_REGISTERED, failure("200 {\"result\":\"NEED_REGISTERED\"}"));
        assertEquals(1, disconnects.get());
        assertEquals(0, updates.get());
        assertEquals(HubResponseResult.NEED_UPDATE, failure("200 {\"result\":\"NEED_UPDATE\"}"));
        assertEquals(1, updates.get());
        assertEquals(HubResponseResult.USER_FAILURE, failure("200 {\"result\":\"USER_FAILURE\"}"));
        // An empty body maps to UNKNOWN.
        assertEquals(HubResponseResult.UNKNOWN, failure("200 "));
        // A handshake followed by USER_FAILURE on the repeat ends in USER_FAILURE; the unchanged
        // counters show that neither callback ran.
        assertEquals(HubResponseResult.USER_FAILURE, failure("200 {\"result\":\"NEED_HANDSHAKE\"}", "200 {\"result\":\"USER_FAILURE\"}"));
        assertEquals(1, disconnects.get());
        assertEquals(1, updates.get());
    }

    @Test
    void anHttpErrorOrNoServerIsAConnectionFailure() throws IOException {
        // A 500 status counts as a connection failure even though its body says OK.
        assertEquals(HubResponseResult.CONNECTION_FAILURE, failure("500 {\"result\":\"OK\"}"));
        // The port is taken and then freed, so nothing listens on it; no answer is queued because
        // no request reaches the server.
        try (ServerSocket free = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + free.getLocalPort() + "/api";
        }
        assertEquals(HubResponseResult.CONNECTION_FAILURE, failure());
    }
}
