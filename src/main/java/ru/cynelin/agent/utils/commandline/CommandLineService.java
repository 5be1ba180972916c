package ru.cynelin.agent.utils.commandline;

import java.util.List;

/**
 * CommandLine backed by CommandLineUtils.
 */
public class CommandLineService implements CommandLine {

    @Override
    public List<String> execCommand(String command) throws CommandLineException {
        return CommandLineUtils.execCommand(command);
    }

    @Override
    public int execCommandRuntime(String command) {
        return CommandLineUtils.execCommandRuntime(command);
    }
}
