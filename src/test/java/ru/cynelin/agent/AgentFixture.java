/*
 * Test harness shared by the whole run, set up once. start cleans the working folder, installs
 * test settings, starts the four stubs on fixed ports, hooks System.err to record tray notices and
 * finally builds the agent's Spring context. Tests then wait for conditions with await, inspect
 * recorded notices, call Swing code through onEdt and invoke private bean methods with run.
 */
package ru.cynelin.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cynelin.agent.configuration.AgentConfiguration;
import stubs.ComProxyStub;
import stubs.HubStub;
import stubs.StatisticsStub;
import stubs.UpdateStub;

/**
 * Starts the stand-ins of stubs/ on test ports and then the agent's own Spring context, once for the
 * whole test run, in the working folder target/test-run. The tray notices are read from the log
 * lines GUICreator writes for them.
 */
public final class AgentFixture {
    /**
     * Normalized absolute path two levels above the working folder, so stub data paths carry no ..
     * parts.
     */
    public static final Path STUBS = Paths.get("../../stubs").toAbsolutePath().normalize();
    public static final String CODE = "12345";
    public static ComProxyStub device;
    public static HubStub hub;
    public static UpdateStub update;
    public static StatisticsStub statistics;
    public static AnnotationConfigApplicationContext context;
    /**
     * Written by whichever thread logs while tests read it, hence a copy-on-write list whose
     * iteration needs no lock.
     */
    private static final List<String> TRAY = new CopyOnWriteArrayList<>();

    private AgentFixture() {
    }

    public static synchronized void start() throws IOException {
        // The context is assigned last, so a non-null value marks a completed start and later
        // calls return at once.
        if (context != null) {
            return;
        }
        // Leftovers of a previous run are removed so each run starts from empty folders.
        for (String dir : new String[]{"documents", "tasks", "downloads", "hub", "patches", "statistics", "net"}) {
            delete(Paths.get(dir));
        }
        // Must come before the context: AgentSettings reads the working-folder agent.properties
        // once, when its class is first used.
        try (InputStream in = AgentFixture.class.getResourceAsStream("/test-agent.properties")) {
            Files.copy(in, Paths.get("agent.properties"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(Paths.get("patches"));
        device = ComProxyStub.start(15320, STUBS.resolve("device.properties"), 5321);
        hub = HubStub.start(18481, CODE, STUBS.resolve("hub-data.json"), Paths.get("hub"));
        update = UpdateStub.start(18482, Paths.get("patches"));
        statistics = StatisticsStub.start(18483, Paths.get("statistics"));
        // Installed before the context so notices shown during agent startup are recorded too.
        System.setErr(new PrintStream(new TrayLogTap(System.err), true, StandardCharsets.UTF_8));
        context = new AnnotationConfigApplicationContext(AgentConfiguration.class);
    }

    public static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * The tray notices shown since the last clear, as "[TYPE] - first line of the text".
     */
    public static List<String> tray() {
        // The live list, not a copy, so a test clearing it resets what trayShows and await report.
        return TRAY;
    }

    public static boolean trayShows(String text) {
        return TRAY.stream().anyMatch(m -> m.contains(text));
    }

    public static void await(BooleanSupplier condition, String what) {
        // Polls every 200 ms for up to 40 seconds; the timeout message includes the recorded
        // notices.
        long end = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; tray: " + TRAY);
            }
            sleep(200);
        }
    }

    /**
     * Runs the code on the event thread, as Swing wants it, and returns its result; never call it from there.
     */
    public static <T> T onEdt(Callable<T> code, String what) {
        FutureTask<T> task = new FutureTask<>(code);
        // invokeLater queues the task behind the current event, so a call made from the event
        // thread would block that thread and always time out.
        SwingUtilities.invokeLater(task);
        try {
            return task.get(40, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the test report shows the exception the code itself threw.
            throw new AssertionError(what + " failed on the event thread", e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new AssertionError("Timed out waiting for " + what + " on the event thread; tray: " + TRAY, e);
        }
    }

    /**
     * Runs a private job method of a bean, such as AgentService's minute check.
     */
    public static Object run(Object target, String method, Object... args) {
        try {
            // Only methods declared on the object's runtime class are searched, not inherited
            // ones, and the first with a matching name and parameter count wins. Argument types
            // are not checked, so a mismatch surfaces unwrapped as IllegalArgumentException from
            // invoke.
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            // Thrown inside the try so it is wrapped like other reflective failures; an exception
            // from the method itself arrives wrapped in InvocationTargetException.
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                // Reverse path order puts every entry before its parent directory, so each
                // directory is empty when deleted; the cast to Iterable lets Files.delete throw
                // IOException from a plain loop.
                for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    /**
     * Passes the log on and keeps the text of each "Show message" line.
     */
    private static class TrayLogTap extends OutputStream {
        private static final String MARK = "Show message: ";
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        TrayLogTap(PrintStream out) {
            this.out = out;
        }

        /**
         * Only write(int) is overridden, so the PrintStream's array writes arrive here byte by
         * byte through OutputStream's default method; synchronized keeps bytes of concurrent
         * writers from mixing in the line buffer.
         */
        @Override
        public synchronized void write(int b) {
            out.write(b);
            if (b != '\n') {
                line.write(b);
                return;
            }
            // Bytes are decoded only at a line end, so multi-byte UTF-8 characters such as
            // Cyrillic ones are never split; a final line without a newline is never checked.
            String text = line.toString(StandardCharsets.UTF_8);
            line.reset();
            int at = text.indexOf(MARK);
            if (at >= 0) {
                // For a line ending in Show message: [INFO] - Done, the list gets [INFO] - Done; a
                // carriage return before the newline stays at the end of the entry.
                TRAY.add(text.substring(at + MARK.length()));
            }
        }
    }
}
