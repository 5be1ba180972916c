/*
 * Checked exception for command failures, built empty, from a message with an exit code, or around
 * a cause.
 */
package ru.cynelin.agent.utils.commandline;

/**
 * A command failed to run, ended with a non-zero code or did not finish in time.
 */
public class CommandLineException extends Exception {

    public CommandLineException() {
    }

    public CommandLineException(String message, int exitCode) {
        super(message);
    }

    public CommandLineException(Throwable cause) {
        super(cause);
    }
}
