package ru.cynelin.agent.utils.commandline;

import java.util.List;

/**
 * Runs operating system commands.
 */
public interface CommandLine {

    /**
     * Runs the command and returns its output lines.
     */
    List<String> execCommand(String command) throws CommandLineException;

    /**
     * Runs the command and returns its exit code, or Integer.MAX_VALUE when it cannot run.
     */
    int execCommandRuntime(String command);
}
