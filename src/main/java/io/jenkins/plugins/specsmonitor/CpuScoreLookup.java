package io.jenkins.plugins.specsmonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The name matching and score handling that benchmark-score lookups share.
 */
final class CpuScoreLookup {

    private CpuScoreLookup() {
    }

    /** Lower case, without "(R)" and "(TM)", single-spaced and trimmed. */
    static String normalizeName(String name) {
        return name.toLowerCase(Locale.ROOT).replace("(r)", "").replace("(tm)", "").replaceAll(" +", " ").trim();
    }

    /** The score as a whole number, rounded half up. */
    static String formatScore(BigDecimal score) {
        return score.setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Reads a header line, then {@code name,score} rows, keyed by {@code keyFunction(name)}. Rows with
     * a null key or an unreadable score are skipped; the first row for a key wins.
     */
    static Map<String, BigDecimal> parseCsv(Reader source, UnaryOperator<String> keyFunction) throws IOException {
        Map<String, BigDecimal> scores = new HashMap<>();
        var reader = new BufferedReader(source);
        reader.readLine();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The score follows the last comma, so a name may contain commas.
            int comma = line.lastIndexOf(',');
            if (comma < 0) {
                continue;
            }
            String key = keyFunction.apply(line.substring(0, comma));
            try {
                if (key != null) {
                    scores.putIfAbsent(key, new BigDecimal(line.substring(comma + 1).trim()));
                }
            } catch (NumberFormatException e) {
                // An unreadable score skips the row.
            }
        }
        return scores;
    }
}
