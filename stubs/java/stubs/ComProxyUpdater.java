// Stand-in for the updater program ComProxyUpdater.jar that the agent launches to install an agent or firmware patch.
// It replaces and flashes nothing: it answers every update task the agent left with a result file and exits.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Run as {@code java -jar ComProxyUpdater.jar -PID=<pid> -Type=sw|fw|fw_sw [-Client=<file>] [-Firmware=<file>]
 * [-Port=<port>]} in the agent's working folder. For each kind the type names (sw: agent, fw: firmware) and each task
 * data file tasks/upd_<kind>_task_data-<id>.tsk it writes tasks/upd_<kind>_task_result-<id>.tsk with
 * {"taskId","result","message"}, then tasks/upd_<kind>_task_gui.tsk: SUCCESS when the patch file named by -Client or
 * -Firmware exists, else ERROR. Only the JDK is used, since the jar holds this class alone. In-process (tests):
 * {@link #run(Path, String...)} with the working folder; the run ends when it returns, so there is nothing to stop.
 */
public class ComProxyUpdater {

    public static void main(String[] args) throws IOException {
        try {
            run(Paths.get(""), args);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Does one updater run in the given working folder (main uses the current one); throws on an unknown -Type. */
    public static void run(Path workDir, String... args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (arg.startsWith("-") && eq > 0) {
                options.put(arg.substring(1, eq), arg.substring(eq + 1));
            }
        }
        String type = options.getOrDefault("Type", "");
        System.out.println("ComProxyUpdater stand-in: agent PID " + options.get("PID") + ", type " + type);
        if (!type.equals("sw") && !type.equals("fw") && !type.equals("fw_sw")) {
            throw new IllegalArgumentException("Unknown -Type: " + type);
        }
        Path tasks = workDir.resolve("tasks");
        if (type.contains("sw")) {
            update(tasks, "agent", workDir, options.get("Client"), null);
        }
        if (type.contains("fw")) {
            update(tasks, "kkt", workDir, options.get("Firmware"), options.get("Port"));
        }
    }

    /** Answers the task data files of one kind; the patch file is only checked, never installed. */
    private static void update(Path tasks, String kind, Path workDir, String patch, String port) throws IOException {
        Path file = patch == null ? null : workDir.resolve(patch);
        boolean found = file != null && Files.isRegularFile(file);
        String result = found ? "SUCCESS" : "ERROR";
        String message = found
                ? "Файл обновления " + file.getFileName() + " (" + Files.size(file) + " байт) принят"
                + (port != null ? ", порт " + port : "") + "; стенд ничего не заменяет"
                : "Файл обновления не найден: " + patch;

        Files.createDirectories(tasks);
        String dataPrefix = "upd_" + kind + "_task_data-";
        try (DirectoryStream<Path> files = Files.newDirectoryStream(tasks, dataPrefix + "*.tsk")) {
            for (Path data : files) {
                String name = data.getFileName().toString();
                String id = name.substring(dataPrefix.length(), name.length() - ".tsk".length());
                Path resultFile = tasks.resolve("upd_" + kind + "_task_result-" + id + ".tsk");
                String json = "{\"taskId\":" + Long.parseLong(id) + ",\"result\":\"" + result + "\",\"message\":\""
                        + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
                Files.write(resultFile, json.getBytes(StandardCharsets.UTF_8));
                System.out.println(resultFile + ": " + json);
            }
        }
        Path gui = tasks.resolve("upd_" + kind + "_task_gui.tsk");
        Files.write(gui, result.getBytes(StandardCharsets.UTF_8));
        System.out.println(gui + ": " + result);
    }
}
