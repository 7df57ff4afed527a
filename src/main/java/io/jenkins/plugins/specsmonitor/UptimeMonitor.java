/*
 * Reports each node's host uptime in seconds as a Jenkins node monitor. For each computer the
 * descriptor builds a GetUptimeInfo callable, which runs on the agent. The callable picks a probe
 * by operating-system name: PowerShell on Windows, sysctl on macOS, /proc/uptime on Linux. It
 * parses the probe output with UptimeParser and wraps the seconds in UptimeInfo. The monitor never
 * takes a node offline.
 */
package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Reports how long the host has been running. The agent reads the value from the
 * operating system.
 */
public class UptimeMonitor extends NodeMonitor {

    @DataBoundConstructor
    public UptimeMonitor() {}

    @Extension
    @Symbol("uptimeMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<UptimeInfo> {

        @Override
        protected MasterToSlaveCallable<UptimeInfo, IOException> createCallable(Computer c) {
            return new GetUptimeInfo();
        }

        @Override
        public String getDisplayName() {
            return Messages.uptimeMonitor_displayName();
        }

        @Override
        public boolean canTakeOffline() {
            return false;
        }
    }

    private static final class GetUptimeInfo extends MasterToSlaveCallable<UptimeInfo, IOException> {

        /**
         * The callable is serialized to run on the agent, so it carries a fixed serial version.
         */
        private static final long serialVersionUID = 1L;
        private static final Logger LOGGER = Logger.getLogger(GetUptimeInfo.class.getName());

        private static final String WINDOWS_SCRIPT =
                "[int64]((Get-Date) - (Get-CimInstance Win32_OperatingSystem).LastBootUpTime).TotalSeconds";

        @Override
        public UptimeInfo call() {
            long seconds = detect();
            // Any negative result, including the -1 every failed probe returns, falls back to JVM
            // uptime, which can be shorter than host uptime.
            if (seconds < 0) {
                // Generic fallback: time since the JVM itself started.
                seconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;
            }
            return new UptimeInfo(seconds);
        }

        private static long detect() {
            // A missing os.name becomes empty, matches no prefix, and yields -1.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.startsWith("windows")) {
                return UptimeParser.fromSeconds(
                        CommandRunner.tryRun("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WINDOWS_SCRIPT));
            }
            if (os.startsWith("mac")) {
                // Boot time and now are both in epoch seconds; boot sec 1000 with now 4600 gives
                // 3600.
                return UptimeParser.fromMacBootTime(
                        CommandRunner.tryRun("sysctl", "-n", "kern.boottime"), System.currentTimeMillis() / 1000L);
            }
            if (os.startsWith("linux")) {
                try {
                    // Content "3600.55 120.10" keeps only the first field and truncates it to
                    // 3600.
                    return UptimeParser.fromSeconds(Files.readString(Path.of("/proc/uptime"), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    LOGGER.log(Level.FINE, "Could not read /proc/uptime", e);
                    return -1;
                }
            }
            return -1;
        }
    }
}
