/*
 * Converts a retention string such as "30d", "12h" or "2mo" into seconds, with mo counting as 30
 * days; null, "0", an unknown unit or an unparsable number give 0.
 */
package dev.lanvedor.playerreport.util;

public final class Retention {
    private Retention() {
    }

    public static long parseToSeconds(String raw) {
        if (raw == null) return 0L;
        // Lowercasing lets upper-case units parse too: "2MO" becomes "2mo", which is 2 × 30 × 24 ×
        // 3600 = 5184000 seconds.
        raw = raw.trim().toLowerCase();
        if (raw.equals("0")) return 0L;

        try {
            if (raw.endsWith("mo")) {
                long n = Long.parseLong(raw.substring(0, raw.length() - 2));
                return n * 30L * 24L * 3600L;
            }
            char unit = raw.charAt(raw.length() - 1);
            long n = Long.parseLong(raw.substring(0, raw.length() - 1));
            return switch (unit) {
                case 'd' -> n * 24L * 3600L;
                case 'h' -> n * 3600L;
                default -> 0L;
            };
        } catch (Exception ignored) {
            return 0L;
        }
    }
}
