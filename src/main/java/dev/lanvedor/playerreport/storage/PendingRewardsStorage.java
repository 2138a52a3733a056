package dev.lanvedor.playerreport.storage;

import dev.lanvedor.playerreport.reward.RewardType;
import dev.lanvedor.playerreport.storage.sql.Database;
import dev.lanvedor.playerreport.storage.sql.SqlPendingRewardsStorageBackend;
import dev.lanvedor.playerreport.storage.yaml.YamlPendingRewardsStorageBackend;
import dev.lanvedor.playerreport.util.AsyncCoordinator;
import dev.lanvedor.playerreport.util.MigrationState;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Low-level pending rewards storage dispatcher.
 *
 * <p>Supports a YAML backend and a shared SQL backend.</p>
 */
public final class PendingRewardsStorage implements AutoCloseable {

    private static final String MIGRATION_KEY_PREFIX = "pendingRewards.";

    public record PendingReward(RewardType type, String command, ItemStack item) {
    }

    private final JavaPlugin plugin;
    private final StorageType type;
    private final MigrationState migrationState;
    private final YamlPendingRewardsStorageBackend yaml;
    private final SqlPendingRewardsStorageBackend sql;

    public PendingRewardsStorage(JavaPlugin plugin, Database sharedDatabase,
                                 AsyncCoordinator asyncCoordinator,
                                 StorageType reportsType, boolean requireSharedSql) {
        this.plugin = plugin;
        var configuredType = StorageType.fromConfig(plugin.getConfig().getString("storage.pendingRewards.type", "YAML"));
        this.type = determineEffectiveType(configuredType, reportsType, requireSharedSql);

        if (this.type == StorageType.YAML) {
            // In YAML mode sql and migrationState stay null, so every SQL call is guarded by the
            // type check.
            this.yaml = new YamlPendingRewardsStorageBackend(plugin);
            this.sql = null;
            this.migrationState = null;
            return;
        }

        // SQL backend on the shared database
        this.yaml = new YamlPendingRewardsStorageBackend(plugin); // keep for migration
        Database db = Objects.requireNonNull(sharedDatabase, "Shared database is required for SQL pending rewards storage");
        this.sql = new SqlPendingRewardsStorageBackend(plugin, db);
        this.migrationState = new MigrationState(plugin);

        // One-shot auto-migration from pending_rewards.yml to SQL
        migrateYamlToSqlIfNeeded();
    }

    /**
     * Determines the effective storage type based on configuration and shared database requirements.
     *
     * <p>If shared SQL is required and reports use an SQL storage type, the pending rewards
     * storage type is forced to match the reports storage type so both share the same SQL backend.
     * Otherwise, the configured type is used.</p>
     *
     * @param configuredType the storage type configured in config.yml
     * @param reportsType the storage type for reports
     * @param requireSharedSql whether shared SQL is required
     * @return the effective storage type to use
     */
    private StorageType determineEffectiveType(StorageType configuredType, StorageType reportsType, boolean requireSharedSql) {
        // The override happens only when shared SQL is required and reports are on SQL. With
        // reports on YAML, the configured type stands.
        if (requireSharedSql && reportsType != StorageType.YAML) {
            if (configuredType != reportsType) {
                plugin.getLogger().warning("Overriding storage.pendingRewards.type from " + configuredType
                        + " to " + reportsType + " so rewards and reports share the same SQL backend.");
            }
            return reportsType;
        }
        return configuredType;
    }

    public StorageType type() {
        return type;
    }

    public void ensureFiles() {
        // The YAML backend exists in both modes, so this call also runs under SQL.
        if (yaml != null) yaml.ensureFile();
    }

    public boolean isSharedSqlTransactional() {
        return type != StorageType.YAML;
    }

    public List<PendingReward> get(UUID playerUuid) {
        return type == StorageType.YAML ? yaml.get(playerUuid) : sql.get(playerUuid);
    }

    public List<PendingReward> takeAll(UUID playerUuid) {
        return type == StorageType.YAML ? yaml.takeAll(playerUuid) : sql.takeAll(playerUuid);
    }

    public int count(UUID playerUuid) {
        return type == StorageType.YAML ? yaml.count(playerUuid) : sql.count(playerUuid);
    }

    public void add(UUID playerUuid, PendingReward reward) {
        if (type == StorageType.YAML) yaml.add(playerUuid, reward);
        else sql.add(playerUuid, reward);
    }

    public int addAll(UUID playerUuid, List<PendingReward> rewards) {
        if (type == StorageType.YAML) return yaml.addAll(playerUuid, rewards);
        return sql.addAll(playerUuid, rewards);
    }

    public boolean addAllAndMarkReportRewardGrantedAtomically(UUID playerUuid, String reportId, List<PendingReward> rewards) {
        // YAML storage has no atomic path and returns false, so callers must handle the grant
        // marking themselves.
        if (type == StorageType.YAML || sql == null) return false;
        return sql.addAllAndMarkReportRewardGranted(playerUuid, reportId, rewards);
    }

    public int clear(UUID playerUuid) {
        return type == StorageType.YAML ? yaml.clear(playerUuid) : sql.clear(playerUuid);
    }

    public int removeLast(UUID playerUuid, int amount) {
        // A zero or negative amount removes nothing and never reaches a backend.
        if (amount <= 0) return 0;
        return type == StorageType.YAML ? yaml.removeLast(playerUuid, amount) : sql.removeLast(playerUuid, amount);
    }

    private void migrateYamlToSqlIfNeeded() {
        if (sql == null) return;

        // Migration is tracked per SQL type, because the key gets the lowercased type name.
        // Switching to another SQL type makes the import run again against that store.
        String migrationKey = MIGRATION_KEY_PREFIX + type.name().toLowerCase(Locale.ROOT);
        if (migrationState.isCompleted(migrationKey)) return;

        File f = yaml.file();
        // A missing or zero-length file returns without marking the key, so this check repeats on
        // every start until a file with content appears.
        if (f == null || !f.exists() || f.length() <= 0) return;

        // If SQL already has pending rewards, record progress and skip import.
        int sqlCount = sql.countAllPending();
        // An SQL store that already holds any pending rewards is treated as migrated and the file
        // is not imported, so a lost migration state cannot import the same file twice and
        // duplicate rewards. Rows left by an earlier run of this import that did not finish are
        // the exception: that run is resumed.
        if (sqlCount > 0 && !migrationState.isInProgress(migrationKey)) {
            migrationState.markCompleted(migrationKey, 0);
            return;
        }

        try {
            migrationState.markStarted(migrationKey);

            // Read the whole pending section from the legacy file and import rows.
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            ConfigurationSection sec = y.getConfigurationSection("pending");
            if (sec == null) {
                migrationState.markCompleted(migrationKey, 0);
                return;
            }

            int migrated = 0;
            // Keys under "pending" that are not valid UUIDs are skipped silently and are not
            // counted.
            for (String uuidRaw : sec.getKeys(false)) {
                UUID u;
                try {
                    u = UUID.fromString(uuidRaw);
                } catch (Exception ignored) {
                    continue;
                }

                // Rows are read through the YAML backend, so imported entries are parsed exactly
                // as in YAML mode.
                List<PendingReward> list = yaml.get(u);
                // Rows are imported in order, so the first ones already in SQL came from an earlier
                // run that did not finish, and are not imported twice.
                for (PendingReward pr : list.subList(Math.min(sql.count(u), list.size()), list.size())) {
                    if (!sql.importPending(u, pr)) throw new IllegalStateException("a pending reward of " + u + " was not imported");
                    migrated++;
                }
            }

            migrationState.markCompleted(migrationKey, migrated);
            if (migrated > 0) {
                plugin.getLogger().info("Migrated pending_rewards.yml -> SQL (" + type + ") with " + migrated + " entries.");
            }
        } catch (Exception ex) {
            // A failure keeps the in-progress marker instead of marking the key completed, so the
            // import is resumed on a later start.
            plugin.getLogger().warning("Pending reward migration failed: " + ex.getMessage());
        }
    }

    @Override
    public void close() {
        if (sql != null) sql.close();
    }
}
