/*
 * Reports each agent's GPU name as a node monitor. The descriptor sends a GetGpuInfo callable to
 * the agent, which chooses a listing command from the os.name property and parses its output with
 * the matching GpuInfo parser. When that yields the "N/A" sentinel, or the OS is not recognized,
 * it queries the vendor tool for GPU names instead.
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

public class GpuMonitor extends NodeMonitor {

    @DataBoundConstructor
    public GpuMonitor() {
    }

    @Extension
    @Symbol("gpuMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<GpuInfo> {

        @Override
        protected MasterToSlaveCallable<GpuInfo, IOException> createCallable(Computer c) {
            return new GetGpuInfo();
        }

        @Override
        public String getDisplayName() {
            return Messages.gpuMonitor_displayName();
        }

        public boolean canTakeOffline() {
            return false;
        }
    }

    static final class GetGpuInfo extends MasterToSlaveCallable<GpuInfo, IOException> {
        private static final long serialVersionUID = 1L;
        /**
         * Emits one "name<TAB>PNP device ID" line per controller with a non-empty Name, which is
         * the shape GpuInfo's Windows parser splits on. [char]9 is the tab character.
         */
        private static final String WINDOWS_SCRIPT = "Get-CimInstance Win32_VideoController | Where-Object { $_.Name } | ForEach-Object { $_.Name + [char]9 + $_.PNPDeviceID }";

        @Override
        public GpuInfo call() throws IOException {
            // An absent os.name becomes "", so no OS branch matches and only the fallback query
            // runs.
            var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.startsWith("windows")) {
                var info = GpuInfo.fromWindows(CommandRunner.tryRun("powershell.exe", "-NoProfile",
                        "-NonInteractive", "-Command", WINDOWS_SCRIPT));
                // An adapter literally named "N/A" is indistinguishable from the sentinel and also
                // triggers the fallback.
                return info.getName().equals("N/A") ? nvidiaFallback() : info;
            }
            if (os.startsWith("linux")) {
                var info = GpuInfo.fromLinuxLspci(CommandRunner.tryRun("lspci"));
                return info.getName().equals("N/A") ? nvidiaFallback() : info;
            }
            if (os.startsWith("mac")) {
                var info = GpuInfo.fromMacSystemProfiler(
                        CommandRunner.tryRun("system_profiler", "SPDisplaysDataType"));
                return info.getName().equals("N/A") ? nvidiaFallback() : info;
            }
            return nvidiaFallback();
        }

        private static GpuInfo nvidiaFallback() {
            // Asks for names only, as CSV without a header, so each output line is one GPU name
            // for fromNvidiaSmi.
            return GpuInfo.fromNvidiaSmi(CommandRunner.tryRun("nvidia-smi", "--query-gpu=name",
                    "--format=csv,noheader"));
        }
    }
}
