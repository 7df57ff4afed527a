/*
 * Turns raw GPU listings from platform tools into one adapter name, then derives a compact model
 * label and an optional benchmark score from it. Each static parser pulls candidate names out of
 * one tool's output and hands the list to the list constructor, which keeps the first non-blank
 * trimmed entry or "N/A". getShortName strips trademark markers, tries the model patterns in a
 * fixed priority order and normalizes the label's family word, otherwise falling back to the whole
 * name without its vendor prefix. getScore and getTooltip build on that label through
 * GpuScoreLookup. The only state is the immutable name, which is serialized when the agent-side
 * callable returns an instance.
 */
package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * Only name, shortName and score are exported; getDisplay and getTooltip serve the UI alone.
 */
@ExportedBean
public class GpuInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The lazy group with the "$" anchor makes the "(rev ..)" suffix optional. For example,
     * "01:00.0 VGA compatible controller: Foo GPU (rev a1)" captures "Foo GPU".
     */
    private static final Pattern LINUX_CONTROLLER = Pattern
            .compile("(?i)\\b(?:VGA compatible controller|3D controller|Display controller):\\s*(.+?)(?:\\s+\\(rev [^)]+\\))?$");
    /**
     * Needs the whole line to match, and captures the chipset text without trailing blanks.
     */
    private static final Pattern MAC_CHIPSET = Pattern.compile("^\\s*Chipset Model: (.+?)\\s*$");
    /**
     * Splits at the first tab into a name and a device ID; the ID group may be empty.
     */
    private static final Pattern WINDOWS_ADAPTER = Pattern.compile("^(.+?)\\t(.*)$");
    /**
     * getShortName tries the model patterns in declaration order, and the first match wins. So
     * "Quadro RTX 4000" yields the full Quadro form rather than the broader pattern's "RTX 4000".
     */
    private static final Pattern NVIDIA_QUADRO_MODEL = Pattern.compile("\\bQuadro\\s+(?:RTX\\s+A?\\d{3,4}|P\\d{4})\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern NVIDIA_MODEL = Pattern
            .compile(
                    "\\b(?:RTX|GTX)\\s+A?\\d{3,4}M?(?:\\s+(?:Ti|SUPER))?(?:\\s+Laptop)?(?:\\s+(?:Max-Q|with\\s+Max-Q\\s+Design))?\\b",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern NVIDIA_ACCELERATOR = Pattern.compile("\\bTesla\\s+P?V?\\d{2,3}\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern AMD_MODEL = Pattern.compile(
            "\\b(?:RX\\s*(?:\\d{4}(?:M|S)?|Vega\\s+M\\s+GL)(?:\\s+(?:XT|XTX|GRE|S))?|AI\\s+PRO\\s+R\\d+|Pro\\s+WX\\s+\\d+|Instinct\\s+MI\\d+[A-Z]?)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEL_ARC_MODEL = Pattern.compile("\\bArc\\s+(?:Pro\\s+)?[A-Z]?\\d{1,3}[A-Z]?\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEL_DATA_CENTER_MODEL = Pattern.compile("\\b(?:Max|Flex)\\s+\\d{2,4}\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Removing "(R)" and "(TM)" first keeps a family word next to its number, so "Arc(TM) A770"
     * can match as "Arc A770".
     */
    private static final Pattern TRADEMARK = Pattern.compile("\\((?:R|TM)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Used only on the fallback path. For example, "Advanced Micro Devices, Inc. [AMD/ATI] Foo" is
     * reduced to "Foo".
     */
    private static final Pattern VENDOR_PREFIX = Pattern
            .compile("(?i)^\\s*(?:(?:NVIDIA|Intel|AMD)(?:\\s+Corporation)?|Advanced Micro Devices(?:, Inc\\.)?)(?:\\s+\\[AMD/ATI\\])?\\s*");

    private final String name;

    public GpuInfo(String name) {
        // "N/A" is the sentinel that GpuMonitor compares against to decide whether to run its
        // fallback query.
        this.name = name == null || name.isBlank() ? "N/A" : name;
    }

    private GpuInfo(List<String> names) {
        // Null entries become empty and are dropped, so blank or null lines never win. The list
        // itself must be non-null, which every parser here guarantees.
        this(names.stream().map(name -> name == null ? "" : name.trim()).filter(name -> !name.isEmpty()).findFirst()
                .orElse("N/A"));
    }

    @Exported
    public String getName() {
        return name;
    }

    public String getDisplay() {
        return getShortName();
    }

    @Exported
    public String getShortName() {
        var cleanedName = TRADEMARK.matcher(name).replaceAll("");
        // A trace: "Xyz(R) RTX 2080 with Max-Q Design" is cleaned to "Xyz RTX 2080 with Max-Q
        // Design", and the RTX/GTX pattern then matches "RTX 2080 with Max-Q Design".
        var model = findModel(NVIDIA_QUADRO_MODEL, cleanedName);
        if (model == null) {
            model = findModel(NVIDIA_MODEL, cleanedName);
        }
        if (model == null) {
            model = findModel(NVIDIA_ACCELERATOR, cleanedName);
        }
        if (model == null) {
            model = findModel(AMD_MODEL, cleanedName);
        }
        if (model == null) {
            model = findModel(INTEL_ARC_MODEL, cleanedName);
        }
        if (model == null) {
            model = findModel(INTEL_DATA_CENTER_MODEL, cleanedName);
        }
        if (model != null) {
            // Continuing the trace, the long suffix collapses to give "RTX 2080 Max-Q".
            return normalizeModel(model.replaceFirst("(?i)\\s+with\\s+Max-Q\\s+Design$", " Max-Q"));
        }

        cleanedName = VENDOR_PREFIX.matcher(cleanedName).replaceFirst("");
        // With no model match, whitespace runs collapse to single spaces, so an unknown name still
        // gives a one-line label.
        return cleanedName.replaceAll("\\s+", " ").trim();
    }

    @Exported
    public String getScore() {
        // The raw name allows an exact lookup, and the short label is the lookup's last resort.
        // The result is null when neither is known.
        return GpuScoreLookup.formatFor(name, getShortName());
    }

    public String getTooltip() {
        var score = getScore();
        // With no score, the tooltip is just the full name.
        return score == null ? getName() : getName() + " • Score: " + score;
    }

    private static String findModel(Pattern pattern, String name) {
        var matcher = pattern.matcher(name);
        // find() accepts a match anywhere in the name and returns the first one.
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Only the first word is recased. Known family words get title case and anything else is
     * uppercased, so "rtx 4070 super" becomes "RTX 4070 super", and the SUPER pass then gives "RTX
     * 4070 SUPER".
     */
    private static String normalizeModel(String model) {
        var separator = model.indexOf(' ');
        var family = separator < 0 ? model : model.substring(0, separator);
        var normalizedFamily = switch (family.toLowerCase(Locale.ROOT)) {
        case "quadro" -> "Quadro";
        case "tesla" -> "Tesla";
        case "instinct" -> "Instinct";
        case "pro" -> "Pro";
        case "arc" -> "Arc";
        case "max" -> "Max";
        case "flex" -> "Flex";
        default -> family.toUpperCase(Locale.ROOT);
        };
        var normalized = separator < 0 ? normalizedFamily : normalizedFamily + model.substring(separator);
        return normalized.replaceAll("(?i)\\bSUPER\\b", "SUPER");
    }

    static GpuInfo fromNvidiaSmi(String output) {
        // Drops the tool's banner, failure and no-device lines. If several GPUs are listed, only
        // the first remaining name is kept.
        var names = output == null ? List.<String>of()
                : output.lines()
                        .filter(line -> !line.startsWith("NVIDIA-SMI") && !line.startsWith("Failed to")
                                && !line.equalsIgnoreCase("No devices were found"))
                        .toList();
        return fromLines(names);
    }

    static GpuInfo fromWindows(String output) {
        // Preference: NVIDIA/AMD PCI adapters, then other PCI adapters, then non-virtual adapters, then anything.
        var discrete = new ArrayList<String>();
        var pci = new ArrayList<String>();
        var other = new ArrayList<String>();
        var all = new ArrayList<String>();
        // Every non-empty name also goes to "all", so the last fallback returns a virtual adapter
        // rather than "N/A".
        if (output != null) {
            for (var line : output.lines().toList()) {
                // The line is trimmed before matching, so "Name<TAB>" with an empty device ID
                // loses its tab and is handled as a bare name.
                var matcher = WINDOWS_ADAPTER.matcher(line.trim());
                var name = matcher.matches() ? matcher.group(1).trim() : line.trim();
                if (name.isEmpty()) {
                    continue;
                }
                all.add(name);
                if (!matcher.matches()) {
                    // The virtual-name filter applies only outside the PCI buckets, so a PCI
                    // adapter is kept whatever its name.
                    if (!isVirtualAdapter(name)) {
                        other.add(name);
                    }
                    continue;
                }
                // Uppercasing lets lowercase IDs such as "pci\ven_..." land in the same buckets.
                var deviceId = matcher.group(2).trim().toUpperCase(Locale.ROOT);
                if (deviceId.matches("PCI\\\\VEN_(10DE|1002).*")) {
                    discrete.add(name);
                } else if (deviceId.startsWith("PCI\\")) {
                    pci.add(name);
                } else if (!isVirtualAdapter(name)) {
                    other.add(name);
                }
            }
        }
        if (!discrete.isEmpty()) {
            return fromLines(discrete);
        }
        if (!pci.isEmpty()) {
            return fromLines(pci);
        }
        return fromLines(other.isEmpty() ? all : other);
    }

    static GpuInfo fromLinuxLspci(String output) {
        var names = new ArrayList<String>();
        if (output != null) {
            for (var line : output.lines().toList()) {
                var matcher = LINUX_CONTROLLER.matcher(line);
                if (matcher.find()) {
                    // Each matching controller line adds a name, but fromLines keeps only the
                    // first.
                    names.add(matcher.group(1));
                }
            }
        }
        return fromLines(names);
    }

    static GpuInfo fromMacSystemProfiler(String output) {
        var names = new ArrayList<String>();
        if (output != null) {
            for (var line : output.lines().toList()) {
                var matcher = MAC_CHIPSET.matcher(line);
                if (matcher.matches()) {
                    names.add(matcher.group(1));
                }
            }
        }
        return fromLines(names);
    }

    private static GpuInfo fromLines(List<String> lines) {
        return new GpuInfo(lines);
    }

    /**
     * A case-insensitive substring test on the name, used to keep software display adapters out of
     * the "other" bucket.
     */
    private static boolean isVirtualAdapter(String name) {
        var lowerName = name.toLowerCase(Locale.ROOT);
        return lowerName.contains("virtual") || lowerName.contains("remote display")
                || lowerName.contains("indirect display") || lowerName.contains("basic display")
                || lowerName.contains("parsec") || lowerName.contains("spacedesk");
    }
}
