package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Reports the JVM heap ceiling ({@code -Xmx}) rather than the machine's RAM. Free is unallocated heap
 * (ceiling minus used).
 */
public class JvmMemoryMonitor extends NodeMonitor {

    /** Default floor for {@link #getWarnBelowPercent()} — at least 10% free heap, i.e. 90% in use. */
    public static final int DEFAULT_WARN_BELOW_PERCENT = 10;

    private int warnBelowPercent = DEFAULT_WARN_BELOW_PERCENT;

    @DataBoundConstructor
    public JvmMemoryMonitor() {
    }

    /** Minimum acceptable percentage of free JVM heap; lower trips the warning. */
    public int getWarnBelowPercent() {
        return warnBelowPercent;
    }

    @DataBoundSetter
    public void setWarnBelowPercent(int warnBelowPercent) {
        // The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. At 0 the warning
        // can never trip, since the free share is never negative.
        this.warnBelowPercent =
                Math.max(0, Math.min(100, warnBelowPercent));
    }

    /** Whether the free share of the reported heap is below the warning threshold. */
    public boolean isLow(MemoryInfo info) {
        // Unknown or impossible readings never raise a warning.
        if (info == null || info.getTotalBytes() <= 0 || info.getFreeBytes() < 0) {
            return false;
        }
        // Uses floating-point division so small shares are not truncated. For example, 1 GiB free
        // of 12 GiB is 8.3%, which is below 10, so it warns.
        return info.getFreeBytes() * 100.0 / info.getTotalBytes() < warnBelowPercent;
    }

    @Extension
    @Symbol("jvmMemoryMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<MemoryInfo> {

        @Override
        protected MasterToSlaveCallable<MemoryInfo, IOException> createCallable(Computer c) {
            return new GetJvmMemoryInfo();
        }

        @Override
        public String getDisplayName() {
            return Messages.jvmMemoryMonitor_displayName();
        }

        /**
         * Supplies the default threshold to the configuration form.
         */
        public int getDefaultWarnBelowPercent() {
            return DEFAULT_WARN_BELOW_PERCENT;
        }

        public boolean canTakeOffline() {
            return false;
        }
    }

    /** Runs on the agent: heap ceiling = max, free = unallocated heap (max − used). */
    private static final class GetJvmMemoryInfo extends MasterToSlaveCallable<MemoryInfo, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public MemoryInfo call() {
            var runtime = Runtime.getRuntime();
            long max = runtime.maxMemory();
            // "used" covers only allocated heap. Heap not yet allocated by the JVM therefore
            // counts as free.
            long used = runtime.totalMemory() - runtime.freeMemory();
            // Clamped so the free figure is never negative.
            long free = Math.max(0, max - used);
            // The same value fills both free arguments, since unallocated heap is the only free
            // figure here.
            return new MemoryInfo(max, free, free);
        }
    }
}
