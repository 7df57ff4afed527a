package io.jenkins.plugins.specsmonitor;

import com.sun.management.OperatingSystemMXBean;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/** Node monitor reporting CPU utilization, warning when it reaches a configurable threshold. */
public class CpuUsageMonitor extends NodeMonitor {

    public static final int DEFAULT_WARN_ABOVE_PERCENT = 99;

    private int warnAbovePercent = DEFAULT_WARN_ABOVE_PERCENT;

    @DataBoundConstructor
    public CpuUsageMonitor() {}

    public int getWarnAbovePercent() {
        return warnAbovePercent;
    }

    @DataBoundSetter
    public void setWarnAbovePercent(int warnAbovePercent) {
        // Clamped to 0-100; 100 turns the warning off.
        this.warnAbovePercent = Math.max(0, Math.min(100, warnAbovePercent));
    }

    /** True when whole-machine CPU utilization is high enough to warn about. */
    public boolean isHigh(CpuUsageInfo info) {
        // An unknown system figure never warns. At 100 the check stops here, even though a 100%
        // reading would otherwise meet the threshold.
        if (info == null || info.getSystemPercent() < 0 || warnAbovePercent >= 100) {
            return false;
        }
        // The comparison is inclusive. With the default of 99, a reading of 99.0 warns.
        return info.getSystemPercent() >= warnAbovePercent;
    }

    @Extension
    @Symbol("cpuUsageMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<CpuUsageInfo> {

        @Override
        protected MasterToSlaveCallable<CpuUsageInfo, IOException> createCallable(Computer c) {
            return new GetCpuUsageInfo();
        }

        @Override
        public String getDisplayName() {
            return Messages.cpuUsageMonitor_displayName();
        }

        /** The initial value of the threshold field. */
        public int getDefaultWarnAbovePercent() {
            return DEFAULT_WARN_ABOVE_PERCENT;
        }

        @Override
        public boolean canTakeOffline() {
            return false;
        }
    }

    /**
     * Samples CPU utilization a few times, a second apart, and averages the results so a single
     * momentary spike does not read as sustained load. Prefers the JDK's CPU load counters and falls
     * back to the load average where the system-wide figure is not available.
     */
    private static final class GetCpuUsageInfo extends MasterToSlaveCallable<CpuUsageInfo, IOException> {

        private static final long serialVersionUID = 1L;

        private static final int SAMPLES = 3;
        private static final long SAMPLE_MILLIS = 1000;

        @Override
        public CpuUsageInfo call() throws IOException {
            java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
            // Only the com.sun.management bean offers getCpuLoad. On other JVMs both figures are
            // reported as unavailable.
            if (!(bean instanceof OperatingSystemMXBean sunBean)) {
                return new CpuUsageInfo(-1, -1);
            }
            // Discard the first reading - it is stale or short-window - then average fresh samples.
            sunBean.getCpuLoad();
            sunBean.getProcessCpuLoad();
            double[] system = new double[SAMPLES];
            double[] process = new double[SAMPLES];
            // One call blocks the agent thread for about SAMPLES * SAMPLE_MILLIS = 3 seconds, plus
            // the calls themselves.
            for (int i = 0; i < SAMPLES; i++) {
                try {
                    Thread.sleep(SAMPLE_MILLIS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before throwing, so callers still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    // Surface a clean IOException instead of returning a half-sampled result.
                    throw new InterruptedIOException("Interrupted while measuring CPU usage");
                }
                system[i] = toPercent(sunBean.getCpuLoad());
                if (system[i] < 0) {
                    // Not available - fall back to a (single-shot) load average.
                    system[i] = fromLoadAverage(sunBean);
                }
                // The JVM figure has no fallback. An unavailable reading stays -1 and is left out
                // of the mean.
                process[i] = toPercent(sunBean.getProcessCpuLoad());
            }
            // The peak comes from the system samples only. The JVM figure has no peak.
            return new CpuUsageInfo(mean(system), mean(process), max(system));
        }

        /** Mean of the valid (non-negative) samples, or -1 when none were valid. */
        static double mean(double[] samples) {
            double sum = 0;
            int count = 0;
            for (double sample : samples) {
                if (sample >= 0) {
                    sum += sample;
                    count++;
                }
            }
            // For example, {40, -1, 60} gives 50. All-invalid samples give -1.
            return count == 0 ? -1 : sum / count;
        }

        /** Highest valid sample, or -1 when none were valid. */
        static double max(double[] samples) {
            // Starting at -1 means invalid samples never beat valid ones, and an all-invalid array
            // returns -1.
            double max = -1;
            for (double sample : samples) {
                max = Math.max(max, sample);
            }
            return max;
        }

        /**
         * Normalizes the 1-minute load average to a coarse 0-100 approximation of all-core
         * utilization, for platforms where a system-wide CPU load figure is unavailable.
         */
        private static double fromLoadAverage(OperatingSystemMXBean bean) {
            double load = bean.getSystemLoadAverage();
            int processors = bean.getAvailableProcessors();
            // For example, a load of 2.0 on 4 processors gives 50. A load of 6.0 on 4 gives 150,
            // capped at 100. A negative load average means it is unavailable.
            return (load >= 0 && processors > 0) ? Math.min(100, (load / processors) * 100.0) : -1;
        }

        /** Converts a 0.0-1.0 JVM load figure to a 0-100 percentage, treating a negative value as unavailable. */
        private static double toPercent(double load) {
            // For example, 0.375 becomes 37.5.
            return load >= 0 ? Math.min(100, load * 100.0) : -1;
        }
    }
}
