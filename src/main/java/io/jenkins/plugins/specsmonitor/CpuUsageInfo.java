package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Recent CPU utilization on a machine, as percentages of total available CPU capacity. "System" covers
 * every process; "process" is just the agent JVM.
 */
@ExportedBean
public class CpuUsageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NOT_AVAILABLE = "N/A";

    private final double systemPercent;
    private final double processPercent;
    private final double peakSystemPercent;

    public CpuUsageInfo(double systemPercent, double processPercent) {
        // A peak of -1 means "not determined", so the tooltip leaves the peak out.
        this(systemPercent, processPercent, -1);
    }

    public CpuUsageInfo(double systemPercent, double processPercent, double peakSystemPercent) {
        this.systemPercent = systemPercent;
        this.processPercent = processPercent;
        this.peakSystemPercent = peakSystemPercent;
    }

    /** The whole machine's CPU use, or negative when it can not be determined. */
    @Exported
    public double getSystemPercent() {
        return systemPercent;
    }

    /** Just the agent JVM's CPU use, or negative when it can not be determined. */
    @Exported
    public double getProcessPercent() {
        return processPercent;
    }

    /** The highest whole-machine CPU use seen across the samples, or negative when not determined. */
    @Exported
    public double getPeakSystemPercent() {
        return peakSystemPercent;
    }

    public String getDisplay() {
        return percent(systemPercent);
    }

    public String getTooltip() {
        StringBuilder sb = new StringBuilder();
        if (systemPercent >= 0) {
            sb.append("System: ").append(percent(systemPercent));
            // The peak is shown only when it rounds to a different whole percent than the average.
            // For example, 41.6 and 42.4 both read 42%, so no peak is added.
            if (peakSystemPercent >= 0 && Math.round(peakSystemPercent) != Math.round(systemPercent)) {
                sb.append(" (peak ").append(percent(peakSystemPercent)).append(')');
            }
        }
        if (processPercent >= 0) {
            // The bullet separator is written only when the system part came first.
            if (sb.length() > 0) {
                sb.append(" \u2022 ");
            }
            sb.append("JVM: ").append(percent(processPercent));
        }
        return sb.toString();
    }

    static String percent(double value) {
        // Negative means unavailable and shows "N/A". Rounding is half-up, so 49.5 reads as "50%".
        return value < 0 ? NOT_AVAILABLE : Math.round(value) + "%";
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
