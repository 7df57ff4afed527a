package io.jenkins.plugins.specsmonitor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a probe command on the machine this code runs on and returns what it printed.
 */
final class CommandRunner {

    private static final Logger LOGGER = Logger.getLogger(CommandRunner.class.getName());

    /**
     * How long a command may run. Below the callers' own deadlines (12 seconds for the storage
     * volumes, 15 for the Specs probes), so a hung command is killed before they give up.
     */
    static final long TIMEOUT_SECONDS = 10;

    private CommandRunner() {}

    /**
     * The command's standard output, or null when it could not be started, exited non-zero or did
     * not end in time. Standard error is discarded.
     */
    static String tryRun(String... command) {
        Process process;
        try {
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.FINE, e, () -> "Could not start " + command[0]);
            return null;
        }
        // Read on a thread of its own while the command runs, so a full pipe never blocks it.
        FutureTask<byte[]> output = new FutureTask<>(() -> {
            try (InputStream stream = process.getInputStream()) {
                return stream.readAllBytes();
            }
        });
        Thread reader = new Thread(output, "specs-monitor command output");
        reader.setDaemon(true);
        reader.start();
        try {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return null;
            }
            byte[] bytes = output.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            return new String(bytes, Charset.defaultCharset());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException e) {
            return null;
        } finally {
            // Kills a command that overran; one that ended is unaffected.
            process.destroyForcibly();
        }
    }
}
