package ru.cynelin.agent.utils.commandline;

/**
 * CommandLine backed by CommandLineUtils.
 */
public class CommandLineService implements CommandLine {
}
