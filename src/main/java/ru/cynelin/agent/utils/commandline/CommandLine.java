package ru.cynelin.agent.utils.commandline;

/**
 * Runs operating system commands.
 */
public interface CommandLine {
}
