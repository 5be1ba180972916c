package ru.cynelin.agent.utils.commandline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.time.StopTimer;

public class CommandLineUtils {

    private final static Logger log = LoggerFactory.getLogger(CommandLineUtils.class);

    private final static Charset CP866 = Charset.forName("CP866");
    private final static Charset CONSOLE_CHARSET = SystemUtils.IS_OS_WINDOWS ? CP866 : StandardCharsets.UTF_8;
    /**
     * Tasks go straight to a thread, never queued: each call takes two threads (waiter and output
     * reader), and a task submitted while all ten are busy is rejected. Threads above the first
     * idle out after 30 seconds.
     */
    private final static ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 10, 30L, TimeUnit.SECONDS, new SynchronousQueue<>());
    private final static Pattern COMMAND_LINE_PATTERN =  Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");

    public static List<String> execCommand(String commandString) throws CommandLineException {
        return execCommand(commandString, 0);
    }

    public static List<String> execCommand(String commandString, long timeout) throws CommandLineException {
        // Runs in the current directory with the inherited environment, discarding line callbacks.
        return execCommand(commandString, null, timeout, s -> {}, null);
    }

    /**
     * Execute any command
     * @param commandString command string
     * @param dir if not null, set process working directory to it
     * @param timeout if more 0, waiting process task complete at set milliseconds, or throws Exception cause TimeoutException
     * @param console receives each line of console output
     * @param env optional, if not null set environment variables (as 'FOO' = 'bar')
     * @return fully console output
     * @throws CommandLineException if error in executing command
     */
    public static List<String> execCommand(String commandString, Path dir, long timeout,
                                           Consumer<String> console,
                                           Map<String,String> env) throws CommandLineException {
        StopTimer timer = new StopTimer();

        // Add on Windows working in console
        String cmdLine = (SystemUtils.IS_OS_WINDOWS ? "cmd /C " : "") + commandString;

        log.debug("call execCommand({}){}", cmdLine,  dir != null ? " in " + dir : "");

        // The reader thread appends here while the caller logs and returns the same list, so it
        // must tolerate concurrent access.
        List<String> lines = new CopyOnWriteArrayList<>();
        int exitCode = 0;
        try {
            AtomicReference<String> errorMessage = new AtomicReference<>();
            Future<Integer> task = EXECUTOR.submit(() -> {
                StringBuilder sb = new StringBuilder();
                // Stderr is merged into stdout so the one reader thread drains both streams and
                // collects them in order.
                ProcessBuilder pb = new ProcessBuilder(splitCommandLine(cmdLine)).redirectErrorStream(true);
                if (dir != null) pb.directory(dir.toFile());
                if (env != null) pb.environment().putAll(env);
                final Process process = pb.start();

                // Reading runs on its own thread so the output pipe keeps draining while this
                // thread blocks in waitFor. If that thread is refused, the process is destroyed.
                Future<?> reader;
                try {
                    reader = EXECUTOR.submit(() -> {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), CONSOLE_CHARSET))) {
                            String s;
                            while ((s = br.readLine()) != null) {
                                console.accept(s);
                                lines.add(s);
                                sb.append(s).append('\n');
                            }
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    process.destroy();
                    throw e;
                }
                // A process still running when the timeout passes is destroyed.
                if (timeout > 0 && !process.waitFor(timeout, TimeUnit.MILLISECONDS)) process.destroy();
                int result = process.waitFor();
                // The output is read only once the reader has taken all of it.
                reader.get();
                if (result != 0) errorMessage.set(sb.toString().trim());
                if (process.isAlive()) process.destroy();
                return result;
            });

            // A timeout of zero or less waits with no limit.
            exitCode = timeout > 0 ? task.get(timeout, TimeUnit.MILLISECONDS) : task.get();
            if (exitCode != 0) {
                throw new CommandLineException("Process \"" + cmdLine + "\" has executed with code " + exitCode + ". Result: " + errorMessage.get(), exitCode);
            }

        } catch (TimeoutException | ExecutionException e) {
            log.error("Error processing executable", e);
            throw new CommandLineException(e);
        } catch (CommandLineException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandLineException(e);
        } finally {
            // Runs on failure too; exitCode stays 0 if the task never returned a code.
            log.debug("execCommand exit code: {}, result:[{}], duration: {}",
                    exitCode, String.join("\n", lines), timer.getElapsedTimeAsString());
        }
        return lines;
    }

    public static int execCommandRuntime(String command) {
        // Integer.MAX_VALUE is returned when starting or waiting for the process fails.
        int result = Integer.MAX_VALUE;
        log.debug("call execCommandRuntime({})", command);
        try {
            // The output is discarded, so a full pipe cannot block the process.
            result = new ProcessBuilder(splitCommandLine(command)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            log.debug("call execCommandRuntime({}) finished with result {}", command, result);
        } catch (Exception e) {
            log.error("call execCommandRuntime finished with error", e);
        }
        return result;
    }

    /**
     * Splits on whitespace, keeping quoted spans whole: `echo "a b" 'c d'` gives [echo, "a b", c
     * d]. Double quotes are kept, single quotes are stripped.
     */
    private static List<String> splitCommandLine(String commandLine) {
        List<String> result = new ArrayList<>();
        Matcher matcher = COMMAND_LINE_PATTERN.matcher(commandLine);

        while (matcher.find()) {
            if (matcher.group(1) != null) {
                result.add('"' + matcher.group(1) + '"');
            } else if (matcher.group(2) != null) {
                result.add( matcher.group(2));
            } else {
                result.add(matcher.group());
            }
        }
        return result;
    }

}
