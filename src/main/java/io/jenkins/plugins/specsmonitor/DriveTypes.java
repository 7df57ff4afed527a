package io.jenkins.plugins.specsmonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifies whether drives are SSD or HDD on each platform.
 */
final class DriveTypes {

    /** PowerShell that prints "LETTER|MEDIATYPE|BUSTYPE" for each drive letter. */
    static final String WINDOWS_SCRIPT =
            "$pd = @{}; Get-PhysicalDisk | ForEach-Object { $pd[[string]$_.DeviceId] = $_ }; "
                    + "Get-Partition | Where-Object { $_.DriveLetter } | ForEach-Object { "
                    + "$d = $pd[[string]$_.DiskNumber]; if ($d) { [string]$_.DriveLetter + '|' + "
                    + "[string]$d.MediaType + '|' + [string]$d.BusType } }";

    /**
     * Only the first match in the output counts, and only an exact "Yes" or "No" is accepted.
     */
    private static final Pattern SOLID_STATE = Pattern.compile("Solid State:\\s*(Yes|No)");

    private DriveTypes() {}

    /** Drive letter -> drive type on this Windows host, e.g. "SSD (NVMe)" or "HDD". */
    static Map<String, String> forWindows() {
        // A failed or empty command gives an empty map rather than an error.
        return fromPowerShell(CommandRunner.tryRun(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WINDOWS_SCRIPT));
    }

    /** Parse "LETTER|MEDIATYPE|BUSTYPE" lines into drive letter -> drive type. */
    static Map<String, String> fromPowerShell(String output) {
        Map<String, String> types = new HashMap<>();
        if (output == null) {
            return types;
        }
        for (String line : output.split("\\R")) {
            // The -1 limit keeps trailing empty fields, so a line with an empty bus type still
            // splits into three parts.
            String[] parts = line.trim().split("\\|", -1);
            if (parts.length < 2 || parts[0].isBlank()) {
                continue;
            }
            // Media types other than SSD or HDD give no entry for that letter. The bus type only
            // matters for SSDs.
            String type = label(parts[1], parts.length > 2 && parts[2].equalsIgnoreCase("NVMe"));
            if (type != null) {
                // Keys are trimmed and upper-cased, so lookups must use upper-case letters.
                types.put(parts[0].trim().toUpperCase(Locale.ROOT), type);
            }
        }
        return types;
    }

    /** "SSD", "SSD (NVMe)" or "HDD" for a Linux block device, or null when it can not be determined. */
    @SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME", justification = "sysfs is at a fixed location on Linux")
    static String forLinux(String device) {
        // Only device paths are looked up. Sources such as "tmpfs" or network shares return null.
        if (device == null || !device.startsWith("/dev/")) {
            return null;
        }
        try {
            // Resolves links such as /dev/disk/by-uuid/... to the kernel name, e.g. "sda1".
            Path kernelName = Path.of(device).toRealPath().getFileName();
            if (kernelName == null) {
                return null;
            }
            // /sys/class/block/<dev> links into the device hierarchy, where a partition sits below its
            // whole disk. Walk up until an element carries the rotational flag; that element's nvme*
            // name identifies an NVMe device.
            Path sys = Path.of("/sys/class/block", kernelName.toString()).toRealPath();
            // A partition's directory has no queue/rotational, so the walk reaches its parent
            // disk. It stops before the top two path elements.
            for (Path p = sys; p != null && p.getNameCount() > 2; p = p.getParent()) {
                Path rotational = p.resolve("queue/rotational");
                if (Files.isReadable(rotational)) {
                    String content = new String(Files.readAllBytes(rotational), StandardCharsets.UTF_8);
                    Path disk = p.getFileName();
                    // The NVMe test uses the element that holds the flag. A partition such as
                    // "nvme0n1p1" is therefore judged by its disk "nvme0n1".
                    return fromRotational(content, disk != null && disk.toString().startsWith("nvme"));
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // sysfs is best-effort.
            return null;
        }
    }

    /** Translate a sysfs "rotational" value, or null when it is not a clear 0 or 1. */
    static String fromRotational(String content, boolean nvme) {
        if (content == null) {
            return null;
        }
        // Trimmed because the sysfs value ends with a newline.
        switch (content.trim()) {
            case "1":
                return "HDD";
            case "0":
                return nvme ? "SSD (NVMe)" : "SSD";
            default:
                return null;
        }
    }

    /** "SSD", "HDD", or null when it can not be determined locally. */
    static String forMac(String mount, String device) {
        if (device == null || !device.startsWith("/dev/")) {
            return null;
        }
        // The device only gates the lookup. diskutil is asked about the mount point.
        return fromDiskutil(CommandRunner.tryRun("diskutil", "info", mount));
    }

    /** Parse "diskutil info" output for the "Solid State" flag. */
    static String fromDiskutil(String output) {
        if (output == null) {
            return null;
        }
        Matcher m = SOLID_STATE.matcher(output);
        if (!m.find()) {
            return null;
        }
        return m.group(1).equals("Yes") ? "SSD" : "HDD";
    }

    private static String label(String mediaType, boolean nvme) {
        // The media type match is case-insensitive and ignores surrounding spaces.
        switch (mediaType.trim().toUpperCase(Locale.ROOT)) {
            case "SSD":
                return nvme ? "SSD (NVMe)" : "SSD";
            case "HDD":
                return "HDD";
            default:
                return null;
        }
    }
}
