/*
 * Resolves a typed name or UUID string to a known player, trying sources in turn: exact online
 * name, online or cached player by UUID, cached offline player by name, then names and UUIDs
 * recorded in stored reports. The server's getOfflinePlayerIfCached is reached through reflection,
 * so the code also runs where that method is absent, in which case only online players and report
 * history are consulted. A match comes back as a ResolvedPlayer, and null means no source knows
 * the player.
 */
package dev.lanvedor.playerreport.util;

import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.storage.ReportStorage;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /**
     * Returns null for null or blank input and when no source knows the player; every returned
     * record has found set to true.
     */
    public static ResolvedPlayer resolveKnownPlayer(JavaPlugin plugin, ReportStorage storage, String rawName) {
        if (rawName == null || rawName.isBlank()) return null;

        // An exact online name match comes first and returns the live Player with its current
        // name.
        Player online = Bukkit.getPlayerExact(rawName);
        if (online != null) {
            return new ResolvedPlayer(online, online.getName(), online.getUniqueId() == null ? "" : online.getUniqueId().toString(), true);
        }

        // Input that parses as a UUID is also kept for the report scan below; non-UUID input
        // leaves uuid null and skips this branch.
        UUID uuid = tryParseUuid(rawName);
        if (uuid != null) {
            Player onlineByUuid = Bukkit.getPlayer(uuid);
            if (onlineByUuid != null) {
                return new ResolvedPlayer(onlineByUuid, onlineByUuid.getName(), uuid.toString(), true);
            }

            // A cached entry without a usable name is ignored, and the UUID string is then tried
            // as a name below.
            OfflinePlayer cachedByUuid = getOfflinePlayerIfCached(plugin, uuid);
            if (cachedByUuid != null && cachedByUuid.getName() != null && !cachedByUuid.getName().isBlank()) {
                return new ResolvedPlayer(cachedByUuid, cachedByUuid.getName(), uuid.toString(), true);
            }
        }

        OfflinePlayer cached = getOfflinePlayerIfCached(plugin, rawName);
        if (cached != null && cached.getName() != null && !cached.getName().isBlank()) {
            return new ResolvedPlayer(cached, cached.getName(), cached.getUniqueId() == null ? "" : cached.getUniqueId().toString(), true);
        }

        // The report scan adds the reporter, target and handler of each report when the name
        // equals rawName ignoring case, or when the recorded UUID equals the parsed UUID; the
        // LinkedHashMap keeps first-seen order.
        if (storage != null) {
            Map<String, String> known = new LinkedHashMap<>();
            for (ReportEntry report : storage.getReports()) {
                addIfMatch(known, rawName, report.reporter(), report.reporterUuid());
                addIfMatch(known, rawName, report.target(), report.targetUuid());
                addIfMatch(known, rawName, report.handler(), report.handlerUuid());

                addIfMatchByUuid(known, uuid, report.reporter(), report.reporterUuid());
                addIfMatchByUuid(known, uuid, report.target(), report.targetUuid());
                addIfMatchByUuid(known, uuid, report.handler(), report.handlerUuid());
            }

            // Only the first recorded match is used
            for (Map.Entry<String, String> entry : known.entrySet()) {
                String canonicalName = entry.getKey();
                String recordedUuid = entry.getValue();
                if (recordedUuid != null && !recordedUuid.isBlank()) {
                    try {
                        UUID recorded = UUID.fromString(recordedUuid);
                        // getOfflinePlayer by UUID returns an object even for a UUID the server
                        // has never seen, so this step succeeds for any well-formed stored UUID.
                        OfflinePlayer offline = Bukkit.getOfflinePlayer(recorded);
                        return new ResolvedPlayer(offline, canonicalName, recorded.toString(), true);
                    } catch (Exception ignored) {
                        // malformed UUID in stored reports; fall back to name only
                    }
                }

                // Name-only result: no player object and an empty uuid, but with the name spelled
                // as it is stored in the report.
                return new ResolvedPlayer(null, canonicalName, "", true);
            }
        }

        return null;
    }

    private static void addIfMatch(Map<String, String> known, String rawName, String candidateName, String candidateUuid) {
        if (candidateName == null || candidateName.isBlank()) return;
        if (!candidateName.equalsIgnoreCase(rawName)) return;
        // The key is the name as recorded, so different capitalizations of one name become
        // separate entries; putIfAbsent keeps the first UUID seen for each.
        known.putIfAbsent(candidateName, candidateUuid == null ? "" : candidateUuid);
    }

    private static void addIfMatchByUuid(Map<String, String> known, UUID rawUuid, String candidateName, String candidateUuid) {
        if (rawUuid == null || candidateUuid == null || candidateUuid.isBlank()) return;
        if (!rawUuid.toString().equalsIgnoreCase(candidateUuid)) return;
        // A UUID match with no recorded name is stored under the empty string, which then becomes
        // the returned name.
        known.putIfAbsent(candidateName == null ? "" : candidateName, candidateUuid);
    }

    private static UUID tryParseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static OfflinePlayer getOfflinePlayerIfCached(JavaPlugin plugin, String rawName) {
        try {
            // Looked up reflectively on each call; NoSuchMethodException means the server API
            // lacks the method and is treated as not cached.
            Method method = Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class);
            Object result = method.invoke(null, rawName);
            return result instanceof OfflinePlayer offlinePlayer ? offlinePlayer : null;
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Exception ex) {
            // Other reflective failures are logged only at fine level, and a null plugin
            // suppresses the log.
            if (plugin != null) {
                plugin.getLogger().fine("Could not use getOfflinePlayerIfCached(name): " + ex.getMessage());
            }
            return null;
        }
    }

    private static OfflinePlayer getOfflinePlayerIfCached(JavaPlugin plugin, UUID uuid) {
        try {
            Method method = Bukkit.class.getMethod("getOfflinePlayerIfCached", UUID.class);
            Object result = method.invoke(null, uuid);
            return result instanceof OfflinePlayer offlinePlayer ? offlinePlayer : null;
        } catch (NoSuchMethodException ignored) {
            return null;
        } catch (Exception ex) {
            if (plugin != null) {
                plugin.getLogger().fine("Could not use getOfflinePlayerIfCached(uuid): " + ex.getMessage());
            }
            return null;
        }
    }

    /**
     * found is true in every instance this class creates; player is null for name-only matches
     * from report history.
     */
    public record ResolvedPlayer(OfflinePlayer player, String name, String uuid, boolean found) {
        public String normalizedName() {
            // Lowercases with Locale.ROOT so the result doesn't vary with the server's default
            // locale; a null name gives an empty string.
            return name == null ? "" : name.toLowerCase(Locale.ROOT);
        }
    }
}
