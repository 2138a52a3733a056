/*
 * Keeps player reports in one configured backend and answers its lookups from an in-memory
 * snapshot built from that backend's contents. Each write goes to the backend first through
 * runWrite, which logs an exception and returns a fallback instead. On success the snapshot is
 * patched for the one report through refreshOne, applyUpsert or applyRemove, or fully rebuilt with
 * reloadCache after bulk changes. CacheSnapshot.of builds the lookup maps, status counts and
 * latest report once per change, so reads are plain map lookups. Async variants run the same
 * synchronous methods through the coordinator, and with SQL storage the constructor first copies
 * an existing YAML file into SQL once, then loads the cache.
 */
package dev.lanvedor.playerreport.storage;

import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.storage.sql.Database;
import dev.lanvedor.playerreport.storage.sql.SqlReportStorageBackend;
import dev.lanvedor.playerreport.storage.yaml.YamlReportStorageBackend;
import dev.lanvedor.playerreport.util.AsyncCoordinator;
import dev.lanvedor.playerreport.util.MigrationState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Facade over a YAML or SQL backend that serves all reads from an immutable CacheSnapshot. Readers
 * take cacheRef without locking. Cache changes and reloads are serialized on cacheMutationLock.
 */
public final class ReportStorage implements AutoCloseable {
    private final JavaPlugin plugin;
    /**
     * Chosen once in the constructor; every dispatch below compares it to YAML, so any other value
     * routes to the SQL backend.
     */
    private final StorageType type;

    /**
     * Created for both types; with SQL storage it is only read during migration, as the source of
     * reports.
     */
    private final YamlReportStorageBackend yaml;
    /**
     * Null when type is YAML; each SQL call sits behind a type check, and close skips it when
     * null.
     */
    private final SqlReportStorageBackend sql;
    /**
     * Guards the read-copy-replace in applyUpsert and applyRemove and the reload in reloadCache,
     * so two concurrent updates cannot overwrite each other's snapshot.
     */
    private final Object cacheMutationLock = new Object();
    /**
     * Starts as an empty snapshot so readers never see null, even before the constructor's
     * reloadCache runs.
     */
    private final AtomicReference<CacheSnapshot> cacheRef = new AtomicReference<>(CacheSnapshot.empty());

    /**
     * Joined with the lower-cased type name to form the key under which migration progress is
     * stored.
     */
    private static final String MIGRATION_KEY_PREFIX = "reports.";
    private final AsyncCoordinator asyncCoordinator;
    /**
     * Null with YAML storage, where migrateYamlToSqlIfNeeded is never called.
     */
    private final MigrationState migrationState;

    /**
     * Order matters: the SQL backend and migration state must exist before migration, and
     * migration must finish before reloadCache so imported reports appear in the first snapshot.
     * sharedDatabase may be null only for YAML storage.
     */
    public ReportStorage(JavaPlugin plugin, Database sharedDatabase, AsyncCoordinator asyncCoordinator) {
        this.plugin = plugin;
        // A missing, blank or unknown setting falls back to YAML through StorageType.fromConfig.
        this.type = StorageType.fromConfig(plugin.getConfig().getString("storage.reports.type", "YAML"));
        this.asyncCoordinator = asyncCoordinator;

        if (type == StorageType.YAML) {
            this.yaml = new YamlReportStorageBackend(plugin);
            this.sql = null;
            this.migrationState = null;
        } else {
            this.yaml = new YamlReportStorageBackend(plugin);
            Database db = Objects.requireNonNull(sharedDatabase, "Shared database is required for SQL report storage");
            this.sql = new SqlReportStorageBackend(plugin, db);
            this.migrationState = new MigrationState(plugin);
            migrateYamlToSqlIfNeeded();
        }
        reloadCache();
    }

    public StorageType type() { return type; }

    /**
     * Returns the created entry, or null when the backend created nothing or threw; only a
     * non-null entry is added to the cache, where applyUpsert places it by id order.
     */
    public ReportEntry saveReport(OfflinePlayer reporter, OfflinePlayer target, String reason, Location reporterLoc, Location targetLoc) {
        return runWrite(() -> {
            ReportEntry created = (type == StorageType.YAML)
                    ? yaml.saveReport(reporter, target, reason, reporterLoc, targetLoc)
                    : sql.saveReport(reporter, target, reason, reporterLoc, targetLoc);
            if (created != null) applyUpsert(created);
            return created;
        }, null);
    }

    /**
     * saveReport's own error handling turns a backend exception into a null result inside the
     * supplied task.
     */
    public CompletableFuture<ReportEntry> saveReportAsync(OfflinePlayer reporter, OfflinePlayer target, String reason, Location reporterLoc, Location targetLoc) {
        return supplyAsync(() -> saveReport(reporter, target, reason, reporterLoc, targetLoc));
    }

    /**
     * The list was made unmodifiable by List.copyOf, so callers keep a stable view even if a later
     * write replaces the snapshot.
     */
    public List<ReportEntry> getReports() { return cacheRef.get().reports(); }

    /**
     * Ids are matched exactly as stored, without trimming or case folding, unlike the name and
     * UUID lookups.
     */
    public Optional<ReportEntry> getReportById(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        return Optional.ofNullable(cacheRef.get().byId().get(id));
    }

    public boolean hasReport(String id) { return getReportById(id).isPresent(); }

    /**
     * Never null: an empty snapshot yields the placeholder from emptyReport, whose id is an empty
     * string.
     */
    public ReportEntry getLatestReport() {
        return cacheRef.get().latest();
    }

    public int countReports() { return cacheRef.get().reports().size(); }

    /**
     * Counts come from CacheSnapshot.of, where a report with a null status is counted as OPEN.
     */
    public long countByStatus(ReportStatus status) {
        if (status == null) return 0L;
        return cacheRef.get().counts().getOrDefault(status, 0L);
    }

    public long countClosedView() {
        return cacheRef.get().closedViewCount();
    }

    /**
     * The UUID count wins when the snapshot has one; if the UUID is null or has no entry, the
     * lower-cased name count is used. Example: an unknown UUID and name Steve with 2 open reports
     * returns 2.
     */
    public int countOpenReportsByReporter(UUID reporterUuid, String reporterName) {
        if (reporterUuid != null) {
            Integer byUuid = cacheRef.get().openCountsByReporterUuid().get(reporterUuid.toString().toLowerCase(Locale.ROOT));
            if (byUuid != null) return byUuid;
        }
        if (reporterName != null && !reporterName.isBlank()) {
            return cacheRef.get().openCountsByReporterName().getOrDefault(reporterName.toLowerCase(Locale.ROOT), 0);
        }
        return 0;
    }

    /**
     * Falls back from the UUID list to the lower-cased name list to an empty list; the returned
     * lists are unmodifiable copies made by freezeValues.
     */
    public List<ReportEntry> getReportsCreatedBy(UUID reporterUuid, String reporterName) {
        CacheSnapshot snapshot = cacheRef.get();
        if (reporterUuid != null) {
            List<ReportEntry> byUuid = snapshot.byReporterUuid().get(reporterUuid.toString().toLowerCase(Locale.ROOT));
            if (byUuid != null) return byUuid;
        }
        if (reporterName != null && !reporterName.isBlank()) {
            return snapshot.byReporterName().getOrDefault(reporterName.toLowerCase(Locale.ROOT), List.of());
        }
        return List.of();
    }

    /**
     * Same UUID-then-name fallback as getReportsCreatedBy, keyed on the report's target fields.
     */
    public List<ReportEntry> getReportsReceivedBy(UUID targetUuid, String targetName) {
        CacheSnapshot snapshot = cacheRef.get();
        if (targetUuid != null) {
            List<ReportEntry> byUuid = snapshot.byTargetUuid().get(targetUuid.toString().toLowerCase(Locale.ROOT));
            if (byUuid != null) return byUuid;
        }
        if (targetName != null && !targetName.isBlank()) {
            return snapshot.byTargetName().getOrDefault(targetName.toLowerCase(Locale.ROOT), List.of());
        }
        return List.of();
    }

    /**
     * Same fallback on the handler fields; reports without a handler are in neither map, since
     * index skips blank keys.
     */
    public List<ReportEntry> getReportsHandledBy(UUID handlerUuid, String handlerName) {
        CacheSnapshot snapshot = cacheRef.get();
        if (handlerUuid != null) {
            List<ReportEntry> byUuid = snapshot.byHandlerUuid().get(handlerUuid.toString().toLowerCase(Locale.ROOT));
            if (byUuid != null) return byUuid;
        }
        if (handlerName != null && !handlerName.isBlank()) {
            return snapshot.byHandlerName().getOrDefault(handlerName.toLowerCase(Locale.ROOT), List.of());
        }
        return List.of();
    }

    /**
     * Replaces the whole snapshot with the backend's current contents. It holds cacheMutationLock,
     * so a single-entry update runs wholly before the reload or wholly on its result.
     */
    public CacheSnapshot reloadCache() {
        synchronized (cacheMutationLock) {
            List<ReportEntry> reports = (type == StorageType.YAML)
                    ? yaml.getReports()
                    : sql.getReports();
            // The backend's list is kept in the order given; only applyUpsert sorts.
            CacheSnapshot snapshot = CacheSnapshot.of(reports);
            cacheRef.set(snapshot);
            return snapshot;
        }
    }

    public CompletableFuture<CacheSnapshot> reloadCacheAsync() {
        return supplyAsync(this::reloadCache);
    }

    /**
     * Shortcut with no actor and autoClaim off.
     */
    public boolean setStatus(String id, ReportStatus status) {
        return setStatus(id, status, null, null, false);
    }

    /**
     * Returns false both when the backend reports no change and when it throws. On a change the
     * cache entry is reread from the backend rather than edited locally, so the cache holds
     * exactly what the backend stored.
     */
    public boolean setStatus(String id, ReportStatus status, String actorName, String actorUuid, boolean autoClaim) {
        return runWrite(() -> {
            boolean changed = (type == StorageType.YAML)
                    ? yaml.setStatus(id, status, actorName, actorUuid, autoClaim)
                    : sql.setStatus(id, status, actorName, actorUuid, autoClaim);
            if (!changed) return false;
            // This runs inside runWrite, so an exception during the reread is logged and turns the
            // result into false even though the backend already changed.
            refreshOne(id);
            return true;
        }, false);
    }

    public CompletableFuture<Boolean> setStatusAsync(String id, ReportStatus status) {
        return supplyAsync(() -> setStatus(id, status));
    }

    public CompletableFuture<Boolean> setStatusAsync(String id, ReportStatus status, String actorName, String actorUuid, boolean autoClaim) {
        return supplyAsync(() -> setStatus(id, status, actorName, actorUuid, autoClaim));
    }

    /**
     * Same change-then-reread pattern as setStatus.
     */
    public boolean setHandler(String id, String handlerName, String handlerUuid) {
        return runWrite(() -> {
            boolean changed = (type == StorageType.YAML)
                    ? yaml.setHandler(id, handlerName, handlerUuid)
                    : sql.setHandler(id, handlerName, handlerUuid);
            if (!changed) return false;
            refreshOne(id);
            return true;
        }, false);
    }

    public CompletableFuture<Boolean> setHandlerAsync(String id, String handlerName, String handlerUuid) {
        return supplyAsync(() -> setHandler(id, handlerName, handlerUuid));
    }

    /**
     * Same change-then-reread pattern as setStatus.
     */
    public boolean clearHandler(String id) {
        return runWrite(() -> {
            boolean changed = (type == StorageType.YAML)
                    ? yaml.clearHandler(id)
                    : sql.clearHandler(id);
            if (!changed) return false;
            refreshOne(id);
            return true;
        }, false);
    }

    public CompletableFuture<Boolean> clearHandlerAsync(String id) {
        return supplyAsync(() -> clearHandler(id));
    }

    /**
     * With TAG the report is reread and stays cached in its new state unless the backend no longer
     * returns it; with PURGE it is dropped from the snapshot directly, without another backend
     * read.
     */
    public boolean deleteReport(String id, DeleteMode mode) {
        return runWrite(() -> {
            boolean changed = (type == StorageType.YAML)
                    ? yaml.deleteReport(id, mode)
                    : sql.deleteReport(id, mode);
            if (!changed) return false;
            if (mode == DeleteMode.PURGE) {
                applyRemove(id);
            } else {
                refreshOne(id);
            }
            return true;
        }, false);
    }

    public CompletableFuture<Boolean> deleteReportAsync(String id, DeleteMode mode) {
        return supplyAsync(() -> deleteReport(id, mode));
    }

    public boolean setRewardGranted(String id, boolean granted) {
        return runWrite(() -> {
            boolean changed = (type == StorageType.YAML)
                    ? yaml.setRewardGranted(id, granted)
                    : sql.setRewardGranted(id, granted);
            if (!changed) return false;
            refreshOne(id);
            return true;
        }, false);
    }

    public CompletableFuture<Boolean> setRewardGrantedAsync(String id, boolean granted) {
        return supplyAsync(() -> setRewardGranted(id, granted));
    }

    /**
     * Answered from the cache; an unknown or blank id yields false.
     */
    public boolean isRewardGranted(String id) {
        return getReportById(id).map(ReportEntry::rewardGranted).orElse(false);
    }

    /**
     * A bulk change touches many reports, so a count above zero rebuilds the whole cache instead
     * of patching it; 0 or an exception leaves the cache as is and returns 0.
     */
    public int clearAllReports(DeleteMode mode) {
        return runWrite(() -> {
            int changed = (type == StorageType.YAML)
                    ? yaml.clearAllReports(mode)
                    : sql.clearAllReports(mode);
            if (changed > 0) reloadCache();
            return changed;
        }, 0);
    }

    public CompletableFuture<Integer> clearAllReportsAsync(DeleteMode mode) {
        return supplyAsync(() -> clearAllReports(mode));
    }

    /**
     * seconds is passed to the backend unchecked; the same rebuild-on-positive-count rule as
     * clearAllReports applies.
     */
    public int purgeDeletedOlderThanSeconds(long seconds) {
        return runWrite(() -> {
            int changed = (type == StorageType.YAML)
                    ? yaml.purgeDeletedOlderThanSeconds(seconds)
                    : sql.purgeDeletedOlderThanSeconds(seconds);
            if (changed > 0) reloadCache();
            return changed;
        }, 0);
    }

    public CompletableFuture<Integer> purgeDeletedOlderThanSecondsAsync(long seconds) {
        return supplyAsync(() -> purgeDeletedOlderThanSeconds(seconds));
    }

    /**
     * Delegates to whichever backend is active, so the string format follows the storage type.
     */
    public String serializeLocation(Location loc) {
        return type == StorageType.YAML ? yaml.serializeLocation(loc) : sql.serializeLocation(loc);
    }

    /**
     * Pairs with serializeLocation and picks the backend the same way.
     */
    public Location deserializeLocation(String raw) {
        return type == StorageType.YAML ? yaml.deserializeLocation(raw) : sql.deserializeLocation(raw);
    }

    // One-time copy of reports.yml into an empty SQL backend, tracked per storage type.
    private void migrateYamlToSqlIfNeeded() {
        // Guard for YAML storage, where sql and migrationState are null.
        if (sql == null) return;

        // Example: type MYSQL gives the key reports.mysql.
        String migrationKey = MIGRATION_KEY_PREFIX + type.name().toLowerCase(Locale.ROOT);
        if (migrationState.isCompleted(migrationKey)) return;

        File f = yaml.file();
        // A missing or empty file returns without recording completion, so this check runs again
        // on each start.
        if (f == null || !f.exists() || f.length() <= 0L) return;

        // An SQL store that already has rows is never overwritten. It is marked done with a count
        // of 0, unless the rows come from an earlier run of this import that did not finish.
        if (sql.countReports() > 0 && !migrationState.isInProgress(migrationKey)) {
            migrationState.markCompleted(migrationKey, 0);
            return;
        }

        // An existing file that yields no reports is marked done with a count of 0.
        List<ReportEntry> list = yaml.getReports();
        if (list.isEmpty()) {
            migrationState.markCompleted(migrationKey, 0);
            return;
        }

        try {
            // Marked as started before the first import. If any import fails, the in-progress
            // mark stays and completion is not recorded, so a later start resumes. Rows imported
            // before the failure stay in SQL and are not imported again.
            migrationState.markStarted(migrationKey);
            for (ReportEntry e : list) {
                // A false from importReport is raised as an exception, so the loop stops at the
                // first report that fails.
                if (sql.getReportById(e.id()) == null && !sql.importReport(e)) throw new IllegalStateException("report #" + e.id() + " was not imported");
            }
            // The recorded count is the YAML list size, which includes reports skipped because SQL
            // already had their id.
            migrationState.markCompleted(migrationKey, list.size());
            plugin.getLogger().info("Migrated reports.yml -> SQL (" + type + ") with " + list.size() + " reports.");

        } catch (Exception ex) {
            // The constructor goes on to reloadCache after a failure, so the cache starts with
            // whatever SQL already holds.
            plugin.getLogger().warning("Report migration failed: " + ex.getMessage());
        }
    }

    /**
     * Makes the cache match the backend for one id: a null result removes the report from the
     * snapshot, otherwise it is inserted or replaced. It is not wrapped in runWrite, so backend
     * exceptions reach the caller.
     */
    public Optional<ReportEntry> refreshReportFromBackend(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        ReportEntry refreshed = type == StorageType.YAML ? yaml.getReportById(id) : sql.getReportById(id);
        if (refreshed == null) {
            applyRemove(id);
            return Optional.empty();
        }

        applyUpsert(refreshed);
        return Optional.of(refreshed);
    }

    public CompletableFuture<Optional<ReportEntry>> refreshReportFromBackendAsync(String id) {
        return supplyAsync(() -> refreshReportFromBackend(id));
    }

    /**
     * Same cache patch as refreshReportFromBackend without the id check or result; callers pass an
     * id the backend just reported as changed.
     */
    private void refreshOne(String id) {
        ReportEntry refreshed = type == StorageType.YAML ? yaml.getReportById(id) : sql.getReportById(id);
        if (refreshed == null) {
            applyRemove(id);
            return;
        }
        applyUpsert(refreshed);
    }

    /**
     * Builds a new list instead of mutating, since the current list belongs to the published
     * snapshot. An entry with the same id is replaced where it stands, otherwise the entry is
     * appended, then the whole list is sorted.
     */
    private void applyUpsert(ReportEntry entry) {
        synchronized (cacheMutationLock) {
            List<ReportEntry> current = cacheRef.get().reports();
            List<ReportEntry> next = new ArrayList<>(current.size() + 1);
            boolean replaced = false;
            for (ReportEntry existing : current) {
                if (existing != null && Objects.equals(existing.id(), entry.id())) {
                    next.add(entry);
                    replaced = true;
                } else {
                    next.add(existing);
                }
            }
            if (!replaced) next.add(entry);
            // Newest (highest numeric id) first
            next.sort((a, b) -> Long.compare(parseLongSafe(b == null ? null : b.id()), parseLongSafe(a == null ? null : a.id())));
            cacheRef.set(CacheSnapshot.of(next));
        }
    }

    /**
     * Filters by exact id and also drops null entries; removing an id that is not cached still
     * publishes a new, equal snapshot.
     */
    private void applyRemove(String id) {
        synchronized (cacheMutationLock) {
            List<ReportEntry> current = cacheRef.get().reports();
            List<ReportEntry> next = current.stream().filter(report -> report != null && !Objects.equals(report.id(), id)).toList();
            cacheRef.set(CacheSnapshot.of(next));
        }
    }

    /**
     * Every async variant goes through here, so the coordinator decides which thread runs the
     * blocking backend call.
     */
    private <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        return asyncCoordinator.supplyIo(supplier);
    }

    /**
     * Catches Exception only, so Errors still propagate. The message is logged as severe and the
     * caller gets fallback, so write methods return the same value for "no change" and "failed".
     */
    private <T> T runWrite(Supplier<T> supplier, T fallback) {
        try {
            return supplier.get();
        } catch (Exception ex) {
            plugin.getLogger().severe("Report storage write failed: " + ex.getMessage());
            return fallback;
        }
    }

    @Override
    public void close() {
        if (sql != null) {
            sql.close();
        }
    }

    /**
     * Null becomes an empty string, which index and merge skip. Example: " Steve " becomes
     * "steve".
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Null and non-numeric ids give 0, and so do numbers outside the long range, because parseLong
     * throws for them.
     */
    private static long parseLongSafe(String raw) {
        try {
            return Long.parseLong(raw == null ? "0" : raw);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * With TAG the report is reread after deletion and may stay cached; with PURGE it is dropped
     * from the cache without a reread.
     */
    public enum DeleteMode { TAG, PURGE }

    /**
     * All lists and maps are unmodifiable; every index key except those of byId and counts is
     * trimmed and lower-cased by normalize.
     */
    public record CacheSnapshot(
            List<ReportEntry> reports,
            Map<String, ReportEntry> byId,
            Map<String, List<ReportEntry>> byReporterName,
            Map<String, List<ReportEntry>> byReporterUuid,
            Map<String, List<ReportEntry>> byTargetName,
            Map<String, List<ReportEntry>> byTargetUuid,
            Map<String, List<ReportEntry>> byHandlerName,
            Map<String, List<ReportEntry>> byHandlerUuid,
            Map<ReportStatus, Long> counts,
            Map<String, Integer> openCountsByReporterName,
            Map<String, Integer> openCountsByReporterUuid,
            long closedViewCount,
            ReportEntry latest
    ) {
        /**
         * Yields empty maps, zero counts and the placeholder latest report.
         */
        public static CacheSnapshot empty() {
            return of(List.of());
        }

        /**
         * Builds every index in one pass over the reports. For a duplicate id the later report
         * wins in byId, while both stay in reports and the list indexes.
         */
        public static CacheSnapshot of(List<ReportEntry> source) {
            List<ReportEntry> reports = List.copyOf(source == null ? List.of() : source);
            Map<String, ReportEntry> byId = new HashMap<>();
            Map<String, List<ReportEntry>> byReporterName = new HashMap<>();
            Map<String, List<ReportEntry>> byReporterUuid = new HashMap<>();
            Map<String, List<ReportEntry>> byTargetName = new HashMap<>();
            Map<String, List<ReportEntry>> byTargetUuid = new HashMap<>();
            Map<String, List<ReportEntry>> byHandlerName = new HashMap<>();
            Map<String, List<ReportEntry>> byHandlerUuid = new HashMap<>();
            EnumMap<ReportStatus, Long> counts = new EnumMap<>(ReportStatus.class);
            Map<String, Integer> openCountsByReporterName = new HashMap<>();
            Map<String, Integer> openCountsByReporterUuid = new HashMap<>();
            ReportEntry latest = emptyReport();
            long latestId = Long.MIN_VALUE;
            long closedViewCount = 0L;

            for (ReportEntry report : reports) {
                if (report == null) continue;
                byId.put(report.id(), report);
                index(byReporterName, normalize(report.reporter()), report);
                index(byReporterUuid, normalize(report.reporterUuid()), report);
                index(byTargetName, normalize(report.target()), report);
                index(byTargetUuid, normalize(report.targetUuid()), report);
                index(byHandlerName, normalize(report.handler()), report);
                index(byHandlerUuid, normalize(report.handlerUuid()), report);

                // Null status is treated as OPEN for counts and for the open and closed view
                // tallies.
                ReportStatus status = report.status() == null ? ReportStatus.OPEN : report.status();
                counts.merge(status, 1L, Long::sum);
                // A status can add to closedViewCount, the open tallies, both or neither, as
                // ReportStatus.isClosedView and isOpenView decide.
                if (ReportStatus.isClosedView(status)) closedViewCount++;
                if (ReportStatus.isOpenView(status)) {
                    merge(openCountsByReporterName, normalize(report.reporter()));
                    merge(openCountsByReporterUuid, normalize(report.reporterUuid()));
                }
                // With >= ties go to the later report, and starting from Long.MIN_VALUE makes the
                // first report latest even if its id parses to 0. Example: ids 5, abc, 9 give 9;
                // ids abc, xyz give xyz.
                long parsedId = parseLongSafe(report.id());
                if (parsedId >= latestId) {
                    latestId = parsedId;
                    latest = report;
                }
            }

            // Each index list is replaced by an immutable copy before publishing; setValue on
            // HashMap entries during iteration is allowed.
            freezeValues(byReporterName);
            freezeValues(byReporterUuid);
            freezeValues(byTargetName);
            freezeValues(byTargetUuid);
            freezeValues(byHandlerName);
            freezeValues(byHandlerUuid);

            return new CacheSnapshot(
                    reports,
                    Collections.unmodifiableMap(byId),
                    Collections.unmodifiableMap(byReporterName),
                    Collections.unmodifiableMap(byReporterUuid),
                    Collections.unmodifiableMap(byTargetName),
                    Collections.unmodifiableMap(byTargetUuid),
                    Collections.unmodifiableMap(byHandlerName),
                    Collections.unmodifiableMap(byHandlerUuid),
                    Collections.unmodifiableMap(counts),
                    Collections.unmodifiableMap(openCountsByReporterName),
                    Collections.unmodifiableMap(openCountsByReporterUuid),
                    closedViewCount,
                    latest
            );
        }

        /**
         * Blank keys are dropped, so a report without a name or UUID is reachable only through
         * reports and byId.
         */
        private static void index(Map<String, List<ReportEntry>> map, String key, ReportEntry report) {
            if (key.isBlank()) return;
            map.computeIfAbsent(key, ignored -> new ArrayList<>()).add(report);
        }

        /**
         * Same blank-key rule as index, counting instead of listing.
         */
        private static void merge(Map<String, Integer> map, String key) {
            if (key.isBlank()) return;
            map.merge(key, 1, Integer::sum);
        }

        private static void freezeValues(Map<String, List<ReportEntry>> map) {
            for (Map.Entry<String, List<ReportEntry>> entry : map.entrySet()) {
                entry.setValue(List.copyOf(entry.getValue()));
            }
        }

        private static ReportEntry emptyReport() {
            // Placeholder used as latest for an empty snapshot, so getLatestReport never returns
            // null. Its status is null, as no report has one.
            return new ReportEntry("", "", "", "", "", "", "", null, "", "", "", "", false, "", "");
        }
    }
}
