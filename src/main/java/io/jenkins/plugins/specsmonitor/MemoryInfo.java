package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.Locale;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * An amount of memory and how much of it is free, shown in the JVM heap column. Also formats byte
 * counts for the Specs tab.
 */
@ExportedBean
public class MemoryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private final long totalBytes;
    private final long freeBytes;
    private final long availableBytes;

    public MemoryInfo(long totalBytes, long freeBytes, long availableBytes) {
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
        this.availableBytes = availableBytes;
    }

    @Exported
    public long getTotalBytes() {
        return totalBytes;
    }

    @Exported
    public long getFreeBytes() {
        return freeBytes;
    }

    @Exported
    public long getAvailableBytes() {
        return availableBytes;
    }

    public String getDisplay() {
        return format(freeBytes);
    }

    public String getTooltip() {
        return format(freeBytes) + " free of " + format(totalBytes);
    }

    /** A byte count in binary units with one decimal, e.g. 1536 reads 1.5 KB; negative (unknown) reads N/A. */
    static String format(long bytes) {
        if (bytes < 0) {
            return "N/A";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
