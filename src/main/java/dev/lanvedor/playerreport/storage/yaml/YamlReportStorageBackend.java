/*
 * Stores player reports in reports.yml, each under "reports.<id>" with numeric ids handed out from
 * the counter "meta.lastId". The constructor makes sure the file exists, loads it into memory
 * once, and then renumbers any non-numeric keys so that all later code can rely on numeric ids.
 * Each public method works on the in-memory copy while holding one lock, and each change saves the
 * whole file right away. Reports can be soft-deleted, which sets status DELETED and a deletedAt
 * time, or purged, which removes the section; purgeDeletedOlderThanSeconds later turns old soft
 * deletes into purges. Timestamps are ISO-8601 strings from Instant.toString, and locations are
 * stored as "world;x;y;z;yaw;pitch" strings.
 */
package dev.lanvedor.playerreport.storage.yaml;

import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.storage.ReportStorage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlReportStorageBackend {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration yaml;
    /**
     * Every public method that touches yaml holds this lock; the private helpers mapReport and
     * readInstantSafe rely on their callers already holding it.
     */
    private final Object lock = new Object();

    public YamlReportStorageBackend(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "reports.yml");
        ensureFile();
        this.yaml = YamlConfiguration.loadConfiguration(this.file);

        // Runs right after loading, before any caller can read ids, so getReports and saveReport
        // only ever see numeric keys.
        migrateToNumericIdsIfNeeded();
    }

    public File file() {
        return file;
    }

    // =======================
    // CRUD
    // =======================

    public ReportEntry saveReport(OfflinePlayer reporter, OfflinePlayer target, String reason, Location reporterLoc, Location targetLoc) {
        // Advances the counter before writing, so with meta.lastId 7 the new report gets id "8"
        // and the counter becomes 8. Null players or blank names are stored as "unknown" and
        // missing UUIDs as "", so mapReport always finds strings.
        synchronized (lock) {
            long last = yaml.getLong("meta.lastId", 0L);
            long next = last + 1L;
            yaml.set("meta.lastId", next);

            String id = String.valueOf(next);

            String base = "reports." + id;
            yaml.set(base + ".reporter", reporter == null ? "unknown" : safe(reporter.getName(), "unknown"));
            yaml.set(base + ".reporterUuid", reporter == null || reporter.getUniqueId() == null ? "" : reporter.getUniqueId().toString());
            yaml.set(base + ".target", target == null ? "unknown" : safe(target.getName(), "unknown"));
            yaml.set(base + ".targetUuid", target == null || target.getUniqueId() == null ? "" : target.getUniqueId().toString());
            yaml.set(base + ".reason", reason);

            yaml.set(base + ".timestamp", Instant.now().toString());

            yaml.set(base + ".status", ReportStatus.OPEN.name());
            yaml.set(base + ".deletedAt", "");

            yaml.set(base + ".handler", "");
            yaml.set(base + ".handlerUuid", "");
            yaml.set(base + ".claimedAt", "");

            yaml.set(base + ".rewardGranted", false);

            yaml.set(base + ".reporterLocation", serializeLocation(reporterLoc));
            yaml.set(base + ".targetLocation", serializeLocation(targetLoc));

            save();
            // Reads the entry back through mapReport so the caller gets the same defaults and
            // parsing as any later lookup.
            return mapReport(id);
        }
    }

    public ReportEntry getReportById(String id) {
        synchronized (lock) {
            return mapReport(id);
        }
    }

    public List<ReportEntry> getReports() {
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("reports");
            if (sec == null) return List.of();

            List<ReportEntry> list = new ArrayList<>();
            for (String id : sec.getKeys(false)) {
                ReportEntry entry = mapReport(id);
                if (entry != null) list.add(entry);
            }

            // Sorts newest first by numeric id, so ids 2, 10 and 9 come out as 10, 9, 2; an id
            // that does not parse counts as 0 and ends up last.
            list.sort((a, b) -> Long.compare(parseLongSafe(b.id()), parseLongSafe(a.id())));
            return list;
        }
    }

    public boolean setStatus(String idRaw, ReportStatus status) {
        return setStatus(idRaw, status, null, null, false);
    }

    /**
     * Returns false without saving when the id is missing. The actor and autoClaim only matter for
     * IN_PROGRESS and CLOSED; other statuses just set the status, and DELETED also stamps
     * deletedAt.
     */
    public boolean setStatus(String idRaw, ReportStatus status, String actorName, String actorUuid, boolean autoClaim) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;

            yaml.set(base + ".status", status.name());

            if (status == ReportStatus.DELETED) {
                yaml.set(base + ".deletedAt", Instant.now().toString());
            }

            // Claiming on IN_PROGRESS takes over from any earlier handler and always refreshes
            // claimedAt; a null actor name or UUID keeps the stored value for that field.
            if (status == ReportStatus.IN_PROGRESS && autoClaim) {
                if (actorName != null) yaml.set(base + ".handler", actorName);
                if (actorUuid != null) yaml.set(base + ".handlerUuid", actorUuid);
                yaml.set(base + ".claimedAt", Instant.now().toString());
            }

            // Closing with autoClaim records the closer as handler only when neither a handler
            // name nor a UUID is stored yet, and sets claimedAt only if it is blank, so an
            // existing claim is kept.
            if (status == ReportStatus.CLOSED && autoClaim) {
                String currentHandler = yaml.getString(base + ".handler", "");
                String currentHandlerUuid = yaml.getString(base + ".handlerUuid", "");
                boolean hasHandler = currentHandler != null && !currentHandler.isBlank();
                boolean hasHandlerUuid = currentHandlerUuid != null && !currentHandlerUuid.isBlank();

                if (!hasHandler && !hasHandlerUuid) {
                    if (actorName != null) yaml.set(base + ".handler", actorName);
                    if (actorUuid != null) yaml.set(base + ".handlerUuid", actorUuid);

                    String claimedAt = yaml.getString(base + ".claimedAt", "");
                    if (claimedAt == null || claimedAt.isBlank()) {
                        yaml.set(base + ".claimedAt", Instant.now().toString());
                    }
                }
            }

            save();
            return true;
        }
    }

    /**
     * Assigns the handler unconditionally, turning nulls into "", and always resets claimedAt to
     * now.
     */
    public boolean setHandler(String idRaw, String handlerName, String handlerUuid) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;

            yaml.set(base + ".handler", handlerName == null ? "" : handlerName);
            yaml.set(base + ".handlerUuid", handlerUuid == null ? "" : handlerUuid);
            yaml.set(base + ".claimedAt", Instant.now().toString());

            save();
            return true;
        }
    }

    public boolean clearHandler(String idRaw) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;

            yaml.set(base + ".handler", "");
            yaml.set(base + ".handlerUuid", "");
            yaml.set(base + ".claimedAt", "");

            save();
            return true;
        }
    }

    /**
     * PURGE removes the section, and its id is not handed out again because meta.lastId is
     * untouched; any other mode is a soft delete that keeps the data for later purging.
     */
    public boolean deleteReport(String idRaw, ReportStorage.DeleteMode mode) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;

            if (mode == ReportStorage.DeleteMode.PURGE) {
                yaml.set(base, null);
            } else {
                yaml.set(base + ".status", ReportStatus.DELETED.name());
                yaml.set(base + ".deletedAt", Instant.now().toString());
            }

            save();
            return true;
        }
    }

    public boolean setRewardGranted(String idRaw, boolean granted) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;

            yaml.set(base + ".rewardGranted", granted);
            save();
            return true;
        }
    }

    /**
     * A missing report reads as not granted, the same as a report whose flag is false.
     */
    public boolean isRewardGranted(String idRaw) {
        synchronized (lock) {
            String base = "reports." + idRaw;
            if (!yaml.contains(base)) return false;
            return yaml.getBoolean(base + ".rewardGranted", false);
        }
    }

    public int clearAllReports(ReportStorage.DeleteMode mode) {
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("reports");
            if (sec == null) return 0;

            int count = 0;
            // Iterates over a copy of the keys so that removing sections in PURGE mode does not
            // change the collection being looped over.
            for (String id : new HashSet<>(sec.getKeys(false))) {
                String base = "reports." + id;
                if (!yaml.contains(base)) continue;

                count++;

                if (mode == ReportStorage.DeleteMode.PURGE) {
                    yaml.set(base, null);
                } else {
                    yaml.set(base + ".status", ReportStatus.DELETED.name());
                    yaml.set(base + ".deletedAt", Instant.now().toString());
                }
            }

            // Saves even when nothing was counted, for example when the reports section exists but
            // is empty.
            save();
            return count;
        }
    }

    /**
     * Only soft-deleted reports with a readable deletedAt are removed; a zero or negative age
     * removes nothing.
     */
    public int purgeDeletedOlderThanSeconds(long seconds) {
        if (seconds <= 0) return 0;

        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("reports");
            if (sec == null) return 0;

            int removed = 0;
            // With seconds 86400, any report whose deletedAt is more than one day before now is
            // purged.
            Instant cutoff = Instant.now().minusSeconds(seconds);

            for (String id : new HashSet<>(sec.getKeys(false))) {
                String base = "reports." + id;

                String stRaw = yaml.getString(base + ".status", "OPEN");
                // The check compares the raw stored string exactly, so a status stored in another
                // letter case is not purged here.
                if (!"DELETED".equals(stRaw)) continue;

                String deletedAtRaw = yaml.getString(base + ".deletedAt", "");
                if (deletedAtRaw.isBlank()) continue;

                try {
                    Instant del = Instant.parse(deletedAtRaw);
                    if (del.isBefore(cutoff)) {
                        yaml.set(base, null);
                        removed++;
                    }
                } catch (Exception ignored) {}
            }

            if (removed > 0) save();
            return removed;
        }
    }

    // =======================
    // Migration IDs
    // =======================

    private void migrateToNumericIdsIfNeeded() {
        // When there are no reports yet it only seeds meta.lastId with 0 if it is absent, so
        // saveReport starts counting at 1.
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("reports");
            if (sec == null) {
                if (!yaml.contains("meta.lastId")) {
                    yaml.set("meta.lastId", 0L);
                    save();
                }
                return;
            }

            long maxNumeric = 0L;
            boolean hasNonNumeric = false;

            for (String key : sec.getKeys(false)) {
                if (isNumeric(key)) {
                    maxNumeric = Math.max(maxNumeric, parseLongSafe(key));
                } else {
                    hasNonNumeric = true;
                }
            }

            // Takes the larger of the stored counter and the highest numeric key, so a counter
            // that is too low cannot hand out an id already in use.
            long lastId = Math.max(yaml.getLong("meta.lastId", 0L), maxNumeric);

            // When every key is already numeric, the file is saved only if the counter had to be
            // raised.
            if (!hasNonNumeric) {
                if (yaml.getLong("meta.lastId", 0L) != lastId) {
                    yaml.set("meta.lastId", lastId);
                    save();
                }
                return;
            }

            List<String> keys = new ArrayList<>(sec.getKeys(false));
            // Orders reports by oldest timestamp first, with ties broken by key in ascending
            // order, so newer reports get higher ids. Missing or bad timestamps count as the epoch
            // and sort first.
            keys.sort((a, b) -> {
                Instant ia = readInstantSafe("reports." + a + ".timestamp");
                Instant ib = readInstantSafe("reports." + b + ".timestamp");
                int cmp = ia.compareTo(ib);
                if (cmp != 0) return cmp;
                return a.compareTo(b);
            });

            Map<String, Object> toMove = new LinkedHashMap<>();

            // Non-numeric keys get ids after lastId in timestamp order; with keys "1", "5", "abc"
            // and "xyz", where abc is older, lastId becomes 5, abc becomes "6", xyz becomes "7",
            // and the counter ends at 7.
            for (String oldKey : keys) {
                if (isNumeric(oldKey)) continue;

                String oldBase = "reports." + oldKey;
                ConfigurationSection oldSection = yaml.getConfigurationSection(oldBase);
                if (oldSection == null) continue;

                lastId++;
                String newKey = String.valueOf(lastId);
                String newBase = "reports." + newKey;

                // Copies each old section's values and removes the old key, but creates the new
                // numeric sections only after the loop, so no new key is added while the old ones
                // are still being walked.
                toMove.put(newBase, new LinkedHashMap<>(oldSection.getValues(true)));
                yaml.set(oldBase, null);
            }

            for (Map.Entry<String, Object> e : toMove.entrySet()) {
                yaml.createSection(e.getKey(), (Map<?, ?>) e.getValue());
            }

            yaml.set("meta.lastId", lastId);
            save();

            plugin.getLogger().info("Migrated reports.yml to numeric sequential IDs. New lastId=" + lastId);
        }
    }

    // =======================
    // Mapping helpers
    // =======================

    private ReportEntry mapReport(String idRaw) {
        // Returns null for a blank or unknown id; any missing field falls back to a default
        // ("unknown", "", "n/a", OPEN or false) so callers never get null strings from a stored
        // report.
        if (idRaw == null || idRaw.isBlank()) return null;

        String base = "reports." + idRaw;
        if (!yaml.contains(base)) return null;

        String reporter = yaml.getString(base + ".reporter", "unknown");
        String reporterUuid = yaml.getString(base + ".reporterUuid", "");
        String target = yaml.getString(base + ".target", "unknown");
        String targetUuid = yaml.getString(base + ".targetUuid", "");
        String reason = yaml.getString(base + ".reason", "n/a");
        String ts = yaml.getString(base + ".timestamp", "");
        String stRaw = yaml.getString(base + ".status", "OPEN");
        String deletedAt = yaml.getString(base + ".deletedAt", "");

        String handler = yaml.getString(base + ".handler", "");
        String handlerUuid = yaml.getString(base + ".handlerUuid", "");
        String claimedAt = yaml.getString(base + ".claimedAt", "");

        boolean rewardGranted = yaml.getBoolean(base + ".rewardGranted", false);

        String reporterLocation = yaml.getString(base + ".reporterLocation", "");
        String targetLocation = yaml.getString(base + ".targetLocation", "");

        ReportStatus st;
        try {
            // A status name that does not match the enum exactly is read as OPEN instead of
            // failing the whole lookup.
            st = ReportStatus.valueOf(stRaw);
        } catch (Exception ignored) {
            st = ReportStatus.OPEN;
        }

        return new ReportEntry(
                idRaw,
                reporter,
                reporterUuid,
                target,
                targetUuid,
                reason,
                ts,
                st,
                deletedAt,
                handler,
                handlerUuid,
                claimedAt,
                rewardGranted,
                reporterLocation,
                targetLocation
        );
    }

    /**
     * Blank or unparseable timestamps become the epoch, which lets the migration sort still order
     * reports that have bad data.
     */
    private Instant readInstantSafe(String path) {
        String raw = yaml.getString(path, "");
        if (raw == null || raw.isBlank()) return Instant.EPOCH;
        try {
            return Instant.parse(raw);
        } catch (Exception ignored) {
            return Instant.EPOCH;
        }
    }

    /**
     * Accepts only strings made entirely of digits, so "", "-1" and "12a" are not numeric.
     */
    private boolean isNumeric(String s) {
        if (s == null || s.isBlank()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Returns 0 for anything Long.parseLong rejects, including values too large for a long.
     */
    private long parseLongSafe(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    // =======================
    // Utils
    // =======================

    private void save() {
        // Writes a ".tmp" sibling and moves it over reports.yml atomically; if that fails it
        // writes the file directly, and only a failure of the direct write is logged. The temp
        // file is deleted either way.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            yaml.save(tmp);
            Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (IOException e) {
            try {
                yaml.save(file);
            } catch (IOException inner) {
                plugin.getLogger().severe("Failed to save reports.yml: " + inner.getMessage());
            }
        } finally {
            if (tmp.exists()) tmp.delete();
        }
    }

    private String safe(String s, String fallback) {
        return s == null || s.isBlank() ? fallback : s;
    }

    /**
     * Produces "world;x;y;z;yaw;pitch", for example "world;10.5;64.0;-3.0;90.0;0.0"; a null
     * location or one without a world gives "", which mapReport and deserializeLocation both treat
     * as absent.
     */
    public String serializeLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return "";
        return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ() + ";" + loc.getYaw() + ";" + loc.getPitch();
    }

    /**
     * Needs at least world, x, y and z; yaw and pitch default to 0 when absent. Returns null if
     * the world is not loaded on the server or any number fails to parse.
     */
    public Location deserializeLocation(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.split(";");
        if (parts.length < 4) return null;
        World w = plugin.getServer().getWorld(parts[0]);
        if (w == null) return null;
        try {
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw = parts.length >= 5 ? Float.parseFloat(parts[4]) : 0f;
            float pitch = parts.length >= 6 ? Float.parseFloat(parts[5]) : 0f;
            return new Location(w, x, y, z, yaw, pitch);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Unlike the rewards store, this always runs; it creates the data folder and an empty file and
     * logs failures instead of throwing, so loading can still go ahead with an empty
     * configuration.
     */
    private void ensureFile() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("Could not create plugin data folder.");
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create reports.yml: " + e.getMessage());
            }
        }
    }
}
