package io.jenkins.plugins.specsmonitor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parsers for the raw outputs of the uptime probes.
 */
final class UptimeParser {

    private static final Pattern BOOT_SEC = Pattern.compile("sec\\s*=\\s*(\\d+)");

    private UptimeParser() {}

    /**
     * Parses a value in seconds, optionally followed by the remainder of the line. Reading
     * the content of {@code /proc/uptime} (a "seconds idletime" pair) keeps only the uptime.
     *
     * @return whole seconds of uptime, or {@code -1} when it cannot be determined
     */
    static long fromSeconds(String text) {
        if (text == null || text.isBlank()) {
            return -1L;
        }
        try {
            // Only the first token counts: "12345.67 54321.00" gives 12345.
            double value = Double.parseDouble(text.trim().split("\\s+")[0]);
            return value < 0 ? -1L : (long) value;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Computes the uptime on macOS from {@code sysctl -n kern.boottime}, which prints a
     * {@code struct timeval} such as: {@code { sec = 1779122863, usec = 0 } <date>}.
     *
     * @param nowEpochSeconds current time as seconds since the epoch
     * @return whole seconds of uptime, or {@code -1} when it cannot be determined
     */
    static long fromMacBootTime(String text, long nowEpochSeconds) {
        if (text == null) {
            return -1L;
        }
        // find() returns the first match; "sec =" comes before "usec =", so the seconds field is
        // captured.
        Matcher m = BOOT_SEC.matcher(text);
        if (!m.find()) {
            return -1L;
        }
        // For example, 1779126463 - 1779122863 = 3600 seconds.
        long uptime = nowEpochSeconds - Long.parseLong(m.group(1));
        // A clock behind the boot time gives a negative value, reported as -1.
        return uptime < 0 ? -1L : uptime;
    }
}
