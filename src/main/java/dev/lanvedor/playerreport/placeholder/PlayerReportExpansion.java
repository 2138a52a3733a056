/*
 * Serves PlaceholderAPI placeholders under the playerreport identifier. Global counts and the
 * latest report come from a snapshot held in an atomic reference, rebuilt from storage once it is
 * more than three seconds old. Per-player keys starting with my_created_, my_received_ or
 * my_claimed_ query storage on every request and count the returned list by status. The latest
 * report's timestamp is formatted using the time zone and patterns from the plugin config, with
 * fixed defaults when those values are invalid.
 */
package dev.lanvedor.playerreport.placeholder;

import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.storage.ReportStorage;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerReportExpansion extends PlaceholderExpansion {

    /**
     * Snapshot lifetime: any request within 3000 ms of the last rebuild reuses the snapshot.
     */
    private static final long CACHE_TTL_MS = 3_000L;

    private final JavaPlugin plugin;
    private final ReportStorage storage;

    /**
     * Starts with createdAtMs 0, so the first request always rebuilds.
     */
    private final AtomicReference<GlobalStatsCache> globalCache = new AtomicReference<>(GlobalStatsCache.empty());
    public PlayerReportExpansion(JavaPlugin plugin, ReportStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public String getIdentifier() {
        return "playerreport";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params == null) return "";
        // Keys are trimmed and lower-cased, so " My_Created_Open " matches my_created_open.
        String key = params.trim().toLowerCase(Locale.ROOT);
        if (key.isBlank()) return "";

        // The snapshot is fetched even for per-player keys, which then do not use it.
        GlobalStatsCache global = getGlobalCache();

        return switch (key) {
            case "total" -> String.valueOf(global.total());
            case "open" -> String.valueOf(global.open());
            case "in_progress" -> String.valueOf(global.inProgress());
            // closed counts the closed view, so FALSE reports are included.
            case "closed" -> String.valueOf(global.closed());
            case "deleted" -> String.valueOf(global.deleted());

            case "latest_id" -> safe(global.latest().id());
            case "latest_reporter" -> safe(global.latest().reporter());
            case "latest_reported" -> safe(global.latest().target());
            case "latest_reason" -> safe(global.latest().reason());
            case "latest_status" -> global.latest().status() == null ? "" : global.latest().status().name();
            case "latest_handler" -> safe(global.latest().handler());
            case "latest_created" -> safe(formatTimestamp(global.latest().timestamp()));

            default -> {
                // Per-player keys need a player. The UUID and name are both passed to storage,
                // with a null name sent as an empty string.
                if (player == null) yield "";

                UUID playerUuid = player.getUniqueId();
                String playerName = player.getName() == null ? "" : player.getName();

                if (key.startsWith("my_created_")) {
                    // The text after the prefix selects the count, so my_created_open passes the
                    // suffix open.
                    yield resolveCountSuffix(storage.getReportsCreatedBy(playerUuid, playerName), key.substring("my_created_".length()));
                }
                if (key.startsWith("my_received_")) {
                    yield resolveCountSuffix(storage.getReportsReceivedBy(playerUuid, playerName), key.substring("my_received_".length()));
                }
                if (key.startsWith("my_claimed_")) {
                    yield resolveClaimedSuffix(storage.getReportsHandledBy(playerUuid, playerName), key.substring("my_claimed_".length()));
                }

                // Unknown keys and unknown prefixes resolve to an empty string.
                yield "";
            }
        };
    }

    private GlobalStatsCache getGlobalCache() {
        long now = System.currentTimeMillis();
        GlobalStatsCache cached = globalCache.get();
        // Two threads that both find the snapshot stale may each rebuild it; each stores its own
        // result, and the last set wins.
        if (now - cached.createdAtMs() < CACHE_TTL_MS) return cached;

        ReportEntry latest = storage.getLatestReport();

        GlobalStatsCache fresh = new GlobalStatsCache(
                now,
                storage.countReports(),
                storage.countByStatus(ReportStatus.OPEN),
                storage.countByStatus(ReportStatus.IN_PROGRESS),
                storage.countClosedView(),
                storage.countByStatus(ReportStatus.DELETED),
                latest == null ? emptyReport() : latest
        );

        globalCache.set(fresh);
        return fresh;
    }

    private String resolveCountSuffix(List<ReportEntry> reports, String suffix) {
        return switch (suffix) {
            case "total" -> String.valueOf(reports.size());
            case "open" -> String.valueOf(countStatus(reports, ReportStatus.OPEN));
            case "in_progress" -> String.valueOf(countStatus(reports, ReportStatus.IN_PROGRESS));
            case "closed" -> String.valueOf(countClosedView(reports));
            case "deleted" -> String.valueOf(countStatus(reports, ReportStatus.DELETED));
            // An unknown suffix gives an empty string.
            default -> "";
        };
    }

    /**
     * Here open means the open view, so my_claimed_open also counts IN_PROGRESS reports, and no
     * deleted suffix exists.
     */
    private String resolveClaimedSuffix(List<ReportEntry> reports, String suffix) {
        return switch (suffix) {
            case "total" -> String.valueOf(reports.size());
            case "open" -> String.valueOf(reports.stream()
                    .filter(r -> ReportStatus.isOpenView(r.status()))
                    .count());
            case "in_progress" -> String.valueOf(countStatus(reports, ReportStatus.IN_PROGRESS));
            case "closed" -> String.valueOf(countClosedView(reports));
            default -> "";
        };
    }

    private long countClosedView(List<ReportEntry> reports) {
        return reports.stream()
                .filter(r -> ReportStatus.isClosedView(r.status()))
                .count();
    }

    private long countStatus(List<ReportEntry> reports, ReportStatus status) {
        return reports.stream()
                .filter(r -> r.status() == status)
                .count();
    }

    private String safe(String s) {
        return s == null ? "" : s;
    }

    private String formatTimestamp(String rawInstant) {
        // Expects text that Instant.parse accepts; blank or unparseable input gives an empty
        // string.
        if (rawInstant == null || rawInstant.isBlank()) return "";

        Instant instant;
        try {
            instant = Instant.parse(rawInstant);
        } catch (Exception ignored) {
            return "";
        }

        ZoneId zone;
        try {
            // An unknown or malformed zone id falls back to Europe/Berlin.
            zone = ZoneId.of(plugin.getConfig().getString("timestamps.timezone", "Europe/Berlin"));
        } catch (Exception ignored) {
            zone = ZoneId.of("Europe/Berlin");
        }

        String datePattern = plugin.getConfig().getString("timestamps.dateFormat", "dd.MM.yyyy");
        String timePattern = plugin.getConfig().getString("timestamps.timeFormat", "HH:mm:ss");
        String displayPattern = plugin.getConfig().getString("timestamps.displayFormat", "{date} {time}");

        DateTimeFormatter df;
        try {
            // Invalid date or time patterns fall back to dd.MM.yyyy and HH:mm:ss.
            df = DateTimeFormatter.ofPattern(datePattern);
        } catch (Exception ignored) {
            df = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        }

        DateTimeFormatter tf;
        try {
            tf = DateTimeFormatter.ofPattern(timePattern);
        } catch (Exception ignored) {
            tf = DateTimeFormatter.ofPattern("HH:mm:ss");
        }

        // The instant is shifted into the chosen zone before formatting, so with the default zone,
        // 12:00:00Z in summer shows a time part of 14:00:00.
        ZonedDateTime zdt = instant.atZone(zone);

        String date = df.format(zdt);
        String time = tf.format(zdt);

        // A display pattern that lacks {date} or {time} simply leaves that part out.
        return displayPattern.replace("{date}", date).replace("{time}", time);
    }

    /**
     * This entry stands in when storage has no report, so the latest_ keys never hit a null entry.
     * Its status is null, so latest_status is empty like the other latest_ keys.
     */
    private static ReportEntry emptyReport() {
        return new ReportEntry("", "", "", "", "",
                "", "",
                null,
                "", "", "", "", false,
                "", "");
    }

    /**
     * An immutable snapshot that is replaced as a whole, so a reader never sees counts from two
     * different rebuilds mixed together.
     */
    private record GlobalStatsCache(
            long createdAtMs,
            int total,
            long open,
            long inProgress,
            long closed,
            long deleted,
            ReportEntry latest
    ) {
        private static GlobalStatsCache empty() {
            return new GlobalStatsCache(0L, 0, 0L, 0L, 0L, 0L,
                    PlayerReportExpansion.emptyReport());
        }
    }
}
