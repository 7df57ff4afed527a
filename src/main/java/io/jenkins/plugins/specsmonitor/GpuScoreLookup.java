/*
 * Looks up a GPU benchmark score from a CSV resource bundled next to this class. Two maps are
 * built at class initialization by parsing the same file with different key functions: one keyed
 * by the normalized full name, and one keyed by names that are already in GpuInfo's short form.
 * formatFor tries the full name first, then the bracketed model at the end of an lspci-style name,
 * then the short label. If the resource is missing or unreadable, both maps are empty and every
 * lookup returns null.
 */
package io.jenkins.plugins.specsmonitor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

final class GpuScoreLookup {
    private static final Logger LOGGER = Logger.getLogger(GpuScoreLookup.class.getName());
    private static final String RESOURCE_NAME = "GpuMonitor/blender_open_data.csv";
    /**
     * Captures the last bracketed text, as in "... GA102 [GeForce RTX 3080]", for a second
     * full-name try.
     */
    private static final Pattern BRACKETED = Pattern.compile("\\[([^\\]]+)]\\s*$");
    /**
     * Must be declared before the maps below, because shortKey uses it while those static
     * initializers run.
     */
    private static final Pattern BRAND = Pattern.compile("(?i)^(?:(?:NVIDIA|AMD|Intel)\\s+)?(?:GeForce|Radeon)\\s+");
    private static final Map<String, BigDecimal> BY_FULL_NAME = load(GpuScoreLookup::fullKey);
    private static final Map<String, BigDecimal> BY_SHORT_NAME = load(GpuScoreLookup::shortKey);

    private GpuScoreLookup() {
    }

    static String formatFor(String name, String shortName) {
        if (name == null) {
            return null;
        }
        var score = BY_FULL_NAME.get(fullKey(name));
        var bracketed = BRACKETED.matcher(name);
        if (score == null && bracketed.find()) {
            // The bracket text lacks a vendor prefix, so "NVIDIA " is prepended to build a key of
            // the full-name form.
            score = BY_FULL_NAME.get(fullKey("NVIDIA " + bracketed.group(1)));
        }
        if (score == null && shortName != null) {
            score = BY_SHORT_NAME.get(CpuScoreLookup.normalizeName(shortName));
        }
        return score == null ? null : CpuScoreLookup.formatScore(score);
    }

    private static String fullKey(String name) {
        return CpuScoreLookup.normalizeName(name.replaceAll("\\s+", " ").trim());
    }

    private static String shortKey(String name) {
        // Strips an optional vendor word and the brand word, so that only the model text is
        // compared with its own short label.
        var stripped = BRAND.matcher(fullKey(name)).replaceFirst("");
        var info = new GpuInfo(stripped);
        // An entry gets a short key only when shortening leaves it unchanged. A name with extra
        // words, such as "RTX 3080 Foo" shortening to "RTX 3080", gets null instead.
        return CpuScoreLookup.normalizeName(info.getShortName()).equals(CpuScoreLookup.normalizeName(stripped))
                ? CpuScoreLookup.normalizeName(stripped)
                : null;
    }

    static Map<String, BigDecimal> parseCsv(Reader source, UnaryOperator<String> keyFunction)
            throws IOException {
        return CpuScoreLookup.parseCsv(source, keyFunction);
    }

    private static Map<String, BigDecimal> load(UnaryOperator<String> keyFunction) {
        // The resource name is relative, so it resolves inside this class's package directory.
        try (var stream = GpuScoreLookup.class.getResourceAsStream(RESOURCE_NAME)) {
            if (stream == null) {
                return Map.of();
            }
            return parseCsv(new InputStreamReader(stream, StandardCharsets.UTF_8), keyFunction);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not read GPU scores from " + RESOURCE_NAME, e);
            return Map.of();
        }
    }
}
