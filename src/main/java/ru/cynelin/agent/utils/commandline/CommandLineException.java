package ru.cynelin.agent.utils.commandline;

/**
 * A command failed to run, ended with a non-zero code or did not finish in time.
 */
public class CommandLineException extends Exception {

    private final int exitCode;

    public CommandLineException() {
        this.exitCode = 0;
    }

    public CommandLineException(String message, int exitCode) {
        super(message);
        this.exitCode = exitCode;
    }

    public CommandLineException(Throwable cause) {
        super(cause);
        this.exitCode = 0;
    }

    /**
     * The process exit code, or 0 when the process gave none.
     */
    public int getExitCode() {
        return exitCode;
    }
}
