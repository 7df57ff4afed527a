package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * The processor model reported by an agent and its number of logical processors. The object is
 * returned from the agent by a remote callable, so it is serializable.
 */
@ExportedBean
public class CpuInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The "Model name:" line that lscpu prints on both x86 and Arm. */
    private static final Pattern LSCPU_MODEL = Pattern.compile("(?m)^\\s*Model name:\\s*(.+?)\\s*$");

    private final String name;
    private final int logicalProcessors;

    public CpuInfo(String name, int logicalProcessors) {
        // A null or blank name becomes "N/A", as for GpuInfo.
        this.name = name == null || name.isBlank() ? "N/A" : name.trim();
        this.logicalProcessors = logicalProcessors;
    }

    @Exported
    public String getName() {
        return name;
    }

    @Exported
    public int getLogicalProcessors() {
        return logicalProcessors;
    }

    public String getDisplay() {
        return name;
    }

    public String getTooltip() {
        return name + " • " + logicalProcessors + " logical processors";
    }

    /** Parses the Win32_Processor names, one per line; the first non-blank one is the model. */
    static CpuInfo fromPowerShell(String output, int logicalProcessors) {
        return new CpuInfo(firstLine(output), logicalProcessors);
    }

    /** Parses {@code lscpu}: the value of its "Model name" line. */
    static CpuInfo fromLscpu(String output, int logicalProcessors) {
        Matcher m = output == null ? null : LSCPU_MODEL.matcher(output);
        return new CpuInfo(m != null && m.find() ? m.group(1) : null, logicalProcessors);
    }

    /** Parses {@code sysctl -n machdep.cpu.brand_string}: the brand string alone. */
    static CpuInfo fromSysctl(String output, int logicalProcessors) {
        return new CpuInfo(firstLine(output), logicalProcessors);
    }

    private static String firstLine(String output) {
        return output == null ? null : output.lines().filter(line -> !line.isBlank()).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
