/*
 * Asks each agent for its processor model and logical-processor count by sending a callable over
 * the node's channel. The descriptor creates a fresh GetCpuInfo for each computer. On the agent,
 * the callable picks a probe command by OS name, runs it through CommandRunner and passes the
 * output to the matching CpuInfo parser. A probe that fails yields null output, which each parser
 * turns into "N/A" rather than an error.
 */
package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;
import java.util.Locale;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * A node monitor column showing each agent's processor model. It never takes an agent offline.
 */
public class CpuMonitor extends NodeMonitor {

    @DataBoundConstructor
    public CpuMonitor() {
    }

    @Extension
    @Symbol("cpuMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<CpuInfo> {

        @Override
        protected MasterToSlaveCallable<CpuInfo, IOException> createCallable(Computer c) {
            // The callable has no fields, so only its class travels to the agent and every node
            // runs the same probe.
            return new GetCpuInfo();
        }

        @Override
        public String getDisplayName() {
            return Messages.cpuMonitor_displayName();
        }

        public boolean canTakeOffline() {
            return false;
        }
    }

    static final class GetCpuInfo extends MasterToSlaveCallable<CpuInfo, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public CpuInfo call() throws IOException {
            // This runs on the agent, so os.name and the processor count are the agent's.
            var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Counts the logical processors the agent's JVM may use; the tooltip shows this number
            // beside the model.
            var logical = Runtime.getRuntime().availableProcessors();
            // The tests run in order by prefix of the lower-cased os.name. Lower-casing with the
            // ROOT locale keeps the match independent of the agent's locale.
            if (os.startsWith("windows")) {
                // Win32_Processor yields one name line per processor instance; fromPowerShell
                // keeps the first non-blank one.
                return CpuInfo.fromPowerShell(CommandRunner.tryRun("powershell.exe", "-NoProfile",
                        "-NonInteractive", "-Command", "Get-CimInstance Win32_Processor | ForEach-Object { $_.Name }"),
                        logical);
            }
            if (os.startsWith("linux")) {
                return CpuInfo.fromLscpu(CommandRunner.tryRun("lscpu"), logical);
            }
            if (os.startsWith("mac")) {
                return CpuInfo.fromSysctl(CommandRunner.tryRun("sysctl", "-n", "machdep.cpu.brand_string"), logical);
            }
            // Any other OS still reports the processor count, with "N/A" as the name.
            return new CpuInfo(null, logical);
        }
    }
}
