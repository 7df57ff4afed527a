package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The RAM as the operating system reports it
 * ({@code Get-CimInstance Win32_PhysicalMemory} on Windows, {@code dmidecode -t memory} on Linux,
 * {@code system_profiler SPMemoryDataType} on macOS).
 *
 * <p>Describes the populated <em>modules</em>: an empty {@link #getModules() list} means no module
 * was reported.
 */
public final class RamSpecs implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One populated module. */
    public static final class Module implements Serializable {
        private static final long serialVersionUID = 1L;

        private final long sizeBytes;
        /**
         * The memory generation: {@code DDR4}, {@code DDR5}, ... {@code null} when the platform did not
         * report a known type; {@link #getTypeDisplay()} renders that as {@code N/A}.
         */
        private final String type;
        /** The speed in MHz, preferring the configured speed over the rated one. 0 when unknown. */
        private final int speedMhz;

        Module(long sizeBytes, String type, int speedMhz) {
            this.sizeBytes = sizeBytes;
            this.type = type;
            this.speedMhz = speedMhz;
        }

        long getSizeBytes() {
            return sizeBytes;
        }

        String getType() {
            return type;
        }

        int getSpeedMhz() {
            return speedMhz;
        }

        public String getSizeDisplay() {
            return MemoryInfo.format(sizeBytes);
        }

        public String getTypeDisplay() {
            return type == null ? "N/A" : type;
        }

        public String getSpeedDisplay() {
            return speedMhz > 0 ? speedMhz + " MHz" : "N/A";
        }
    }

    /** One {@code PowerShell} invocation covers every module, one {@code |}-separated line each. */
    static final String WINDOWS_SCRIPT = "Get-CimInstance Win32_PhysicalMemory | ForEach-Object { "
            + "[string]$_.Capacity + '|' + [string]$_.ConfiguredClockSpeed + '|' + [string]$_.Speed + '|' + "
            + "[string]$_.SMBIOSMemoryType }";

    /**
     * SMBIOS memory-type codes to the generation name. Codes not listed here map to {@code null}, which
     * is rendered as {@code N/A} rather than guessed.
     */
    private static final Map<Integer, String> SMBIOS_TYPES = Map.of(
            18, "DDR", 19, "DDR2", 24, "DDR3", 26, "DDR4", 27, "LPDDR",
            28, "LPDDR2", 29, "LPDDR3", 30, "LPDDR4", 34, "DDR5", 35, "LPDDR5");

    /**
     * Anchored at the start: leading digits, then an optional unit glued on after spaces. For
     * example, "16384 MB" gives 16384 and "MB", and "3200 MT/s" gives 3200 and "MT". "No Module
     * Installed" does not match.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\s*(\\d+)\\s*([A-Za-z]*)");

    private final ArrayList<Module> modules;

    RamSpecs(List<Module> modules) {
        // Copied into a concrete ArrayList, so later changes to the caller's list do not show here
        // and the field stays Serializable.
        this.modules = new ArrayList<>(modules);
    }

    /** Empty when nothing populated was found. */
    public List<Module> getModules() {
        return modules;
    }

    static RamSpecs collect() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // On any other OS no command runs and the result is an empty module list.
        List<Module> modules = List.of();
        if (os.startsWith("windows")) {
            modules = fromPowerShell(CommandRunner.tryRun(
                    "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WINDOWS_SCRIPT));
        } else if (os.startsWith("mac")) {
            modules = fromKeyValues(CommandRunner.tryRun("system_profiler", "SPMemoryDataType"));
        } else if (os.startsWith("linux")) {
            modules = fromKeyValues(CommandRunner.tryRun("dmidecode", "-t", "memory"));
        }
        return new RamSpecs(modules);
    }

    /**
     * Parses {@link #WINDOWS_SCRIPT}: one {@code capacity|configuredClockSpeed|speed|smbiosMemoryType}
     * line per module. {@code ConfiguredClockSpeed} is used when positive, {@code Speed} otherwise.
     */
    static List<Module> fromPowerShell(String output) {
        List<Module> modules = new ArrayList<>();
        if (output == null) {
            return modules;
        }
        for (String line : output.split("\\R")) {
            // The -1 keeps trailing empty fields. "8589934592|3200|3200|" still yields 4 parts,
            // where a plain split would yield 3 and drop the line.
            String[] parts = line.trim().split("\\|", -1);
            if (parts.length < 4) {
                continue;
            }
            long size = parseLong(parts[0]);
            // Blank lines, headers and non-numeric capacities parse to 0 and are skipped.
            if (size <= 0) {
                continue;
            }

            // When ConfiguredClockSpeed reports 0, fall back to the rated `Speed`.
            int speed = (int) parseLong(parts[1]);
            // A type code that is missing from SMBIOS_TYPES or unparseable (0) maps to null, shown
            // as N/A.
            modules.add(new Module(size,
                    SMBIOS_TYPES.get((int) parseLong(parts[3])), speed > 0 ? speed : (int) parseLong(parts[2])));
        }
        return modules;
    }

    /**
     * Parses the {@code Field: value} blocks that both {@code dmidecode} and {@code system_profiler}
     * print, one block per module. A {@code Size:} line (or a {@code Memory:} line carrying a size)
     * closes the open block and starts a new one.
     *
     * <p>Blocks without a usable size (such as an empty slot) are dropped.
     */
    static List<Module> fromKeyValues(String output) {
        List<Module> modules = new ArrayList<>();
        if (output == null) {
            return modules;
        }
        long size = 0;
        String type = null;
        int speed = 0;
        int configured = 0;
        boolean open = false;
        for (String line : output.split("\\R")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            // A bare "Memory:" heading with no value parses to 0 and does not open a block.
            if (key.equals("Size") || (key.equals("Memory") && parseSize(value) > 0)) {
                // "Size: No Module Installed" opens a block of size 0. That empty slot's Type and
                // Speed lines are absorbed by it and then dropped, not attached to a neighbour.
                if (open && size > 0) {
                    // The configured speed wins; the rated speed is only a fallback.
                    modules.add(new Module(size, type, configured > 0 ? configured : speed));
                }
                open = true;
                size = parseSize(value);
                // Reset so that values from the previous module never carry over into this one.
                type = null;
                speed = 0;
                configured = 0;
            } else if (open) {
                if (key.equals("Type")) {
                    type = usable(value);
                } else if (key.equals("Speed")) {
                    speed = (int) parseLong(value);
                } else if (key.equals("Configured Memory Speed") || key.equals("Configured Clock Speed")) {
                    configured = (int) parseLong(value);
                }
            }
        }
        // The last block has no following size line to close it, so it is flushed here.
        if (open && size > 0) {
            modules.add(new Module(size, type, configured > 0 ? configured : speed));
        }
        return modules;
    }

    /** {@code 16384 MB} / {@code 64 GB} -> bytes. */
    private static long parseSize(String value) {
        Matcher m = NUMBER.matcher(value);
        if (!m.find()) {
            return 0;
        }
        long n = Long.parseLong(m.group(1));
        switch (m.group(2).toUpperCase(Locale.ROOT)) {
            case "KB":
                // Binary units: 16384 MB is 16384 << 20 = 17179869184 bytes.
                return n << 10;
            case "MB":
                return n << 20;
            case "GB":
                return n << 30;
            case "TB":
                return n << 40;
            default:
                // A bare "8192" or a speed such as "3200 MT/s" therefore gives 0, so neither can
                // open a block as a size.
                return 0; // no known unit: not a size
        }
    }

    /** Leading digits as-is, for numbers that are not sizes. */
    private static long parseLong(String value) {
        Matcher m = NUMBER.matcher(value);
        // Any unit is ignored: "3200 MT/s" gives 3200, and "Unknown" gives 0.
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** {@code null} for placeholders ({@code <OUT OF SPEC>}, {@code Unknown}, empty). */
    private static String usable(String value) {
        // "<OUT OF SPEC>" is caught by the leading "<".
        return value.isEmpty() || value.startsWith("<") || value.equalsIgnoreCase("Unknown") ? null : value;
    }
}
