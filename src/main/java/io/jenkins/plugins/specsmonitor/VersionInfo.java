package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalised view of a software version reported by a node. {@link #display} is the shortest
 * representation worth showing in a column, {@link #full} is the complete raw value and is used
 * as the tooltip.
 */
public class VersionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Strips hash build suffixes like the {@code .vf95b_33261e8b_} of {@code 3345.vf95b_33261e8b_}. */
    private static final Pattern HASH_SUFFIX = Pattern.compile("^(\\d+(?:\\.\\d+)*)\\.v.*$");

    /**
     * Group 1 is the rest of the first line and group 2 only the leading numbers. For
     * 2.47.1.windows.1, group 2 is 2.47.1.
     */
    private static final Pattern GIT_VERSION = Pattern.compile("git version ((\\d+(?:\\.\\d+)*)[^\\r\\n]*)");

    private static final Pattern NUMBERS = Pattern.compile("\\d+(?:\\.\\d+)*");

    private final String display;

    private final String full;

    public VersionInfo(String display, String full) {
        this.display = display;
        this.full = full;
    }

    /** The short version, or {@code N/A} when nothing could be collected. */
    public String getDisplay() {
        // N/A contains no digits, so numbers() returns nothing for it and comparisons treat the
        // version as unreadable.
        return display == null || display.isBlank() ? "N/A" : display;
    }

    /** The full version string, suitable for a tooltip. */
    public String getTooltip() {
        return full == null ? "" : full;
    }

    static VersionInfo fromJvm(Runtime.Version version) {
        StringBuilder numbers = new StringBuilder();
        // Only the numeric components are kept. For 21.0.5+11-LTS the display is 21.0.5 and the
        // tooltip keeps the full string.
        for (int component : version.version()) {
            if (numbers.length() > 0) {
                numbers.append('.');
            }
            numbers.append(component);
        }
        return new VersionInfo(numbers.toString(), version.toString());
    }

    static VersionInfo fromRemoting(String version) {
        if (version == null) {
            return new VersionInfo(null, null);
        }
        Matcher m = HASH_SUFFIX.matcher(version);
        return new VersionInfo(m.matches() ? m.group(1) : version, version);
    }

    static VersionInfo fromGit(String output) {
        if (output == null) {
            return new VersionInfo(null, null);
        }
        // lookingAt anchors the match at the start of the trimmed output, so any preamble before
        // "git version" yields N/A.
        Matcher m = GIT_VERSION.matcher(output.trim());
        if (!m.lookingAt()) {
            return new VersionInfo(null, null);
        }
        // The trim removes trailing whitespace that [^\r\n]* can capture, such as spaces before
        // the line end.
        return new VersionInfo(m.group(2), m.group(1).trim());
    }

    /**
     * Returns {@code true} when this is an older <strong>feature</strong> release than
     * {@code other} — for example JVM {@code 25} against {@code 26}. Unlike
     * {@link #isOlderThan(VersionInfo)} this ignores update and patch level.
     */
    boolean isFeatureOlderThan(VersionInfo other) {
        int[] mine = numbers(getDisplay());
        int[] theirs = numbers(other.getDisplay());
        // Both versions must be readable. Otherwise the result is false, as in isOlderThan.
        return mine.length > 0 && theirs.length > 0 && mine[0] < theirs[0];
    }

    /**
     * Returns {@code true} when this version is older than {@code other}. Versions are compared
     * component by component ({@code 3344.7744v7259389a_ca_a_} is older than
     * {@code 3345.349v65dcb}); any non-numeric suffix is ignored, and versions that cannot be read
     * are never reported as outdated.
     */
    boolean isOlderThan(VersionInfo other) {
        int[] mine = numbers(getDisplay());
        int[] theirs = numbers(other.getDisplay());
        if (mine.length == 0 || theirs.length == 0) {
            return false;
        }
        // Missing components count as 0. So 2.47 equals 2.47.0 and is older than 2.47.1.
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? mine[i] : 0;
            int b = i < theirs.length ? theirs[i] : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    /** The leading numeric components of a version, e.g. {@code {2, 47, 1}} for {@code 2.47.1}. */
    private static int[] numbers(String version) {
        Matcher m = NUMBERS.matcher(version);
        if (!m.lookingAt()) {
            return new int[0];
        }
        // The match contains only digits separated by single dots, so no part is empty.
        String[] parts = m.group().split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // A digit run larger than int throws here, and the whole version is then treated
                // as unreadable.
                result[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException nfe) {
                return new int[0];
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getDisplay();
    }
}
