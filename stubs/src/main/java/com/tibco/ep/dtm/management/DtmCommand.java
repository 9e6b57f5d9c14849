// Stand-in for the admin tool: runs <home>/bin/epadmin for one command on one service and waits
// for it. Standard output becomes the results and each line of standard error an error.
package com.tibco.ep.dtm.management;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class DtmCommand {

    private final String m_command;
    private final String m_target;
    private final DtmDestination m_destination;
    private int m_exitCode = -1;

    public DtmCommand(final String command, final String target, final DtmDestination destination) {
        m_command = command;
        m_target = target;
        m_destination = destination;
    }

    public void execute(final Map<String, String> parameters, final IDtmProgress progress) {
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(m_destination.m_context.m_home.resolve("bin").resolve("epadmin").toString());
        commandLine.add("servicename=" + m_destination.getName());
        if (m_destination.m_userName != null) {
            commandLine.add("username=" + m_destination.m_userName);
            commandLine.add("password=" + m_destination.m_password);
        }
        commandLine.add(m_command);
        commandLine.add(m_target);
        if (parameters != null) {
            parameters.forEach((key, value) -> commandLine.add(key + "=" + value));
        }
        progress.start();
        try {
            final Process process = new ProcessBuilder(commandLine).start();
            final CompletableFuture<List<String>> errors =
                    CompletableFuture.supplyAsync(() -> lines(process.errorReader(StandardCharsets.UTF_8)));
            final List<String> output = lines(process.inputReader(StandardCharsets.UTF_8));
            m_exitCode = process.waitFor();
            errors.join().forEach(line -> progress.error(m_destination.getName(), line));
            if (!output.isEmpty()) {
                progress.results(new DtmResults(output));
            }
        } catch (final IOException e) {
            progress.error(m_destination.getName(), e.getMessage());
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            progress.error(m_destination.getName(), "interrupted");
        }
        if (m_exitCode == 0) {
            progress.complete();
        } else {
            progress.failed(m_exitCode);
        }
    }

    public int waitForCompletion() {
        return m_exitCode;
    }

    private static List<String> lines(final BufferedReader reader) {
        try (reader) {
            return reader.lines().collect(Collectors.toList());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
