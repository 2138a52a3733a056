/*
 * Records per-migration progress flags and timestamps in migration-state.yml under
 * migrations.<key>, so a migration can be skipped once completed or seen as interrupted while
 * inProgress is still set. Every read reloads the file, and every write is a load, modify and save
 * cycle; the public methods are synchronized, so writes through one instance don't interleave.
 * inProgress stays true after markStarted until markCompleted or clearInProgress resets it.
 */
package dev.lanvedor.playerreport.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class MigrationState {
    private final JavaPlugin plugin;
    private final File file;

    public MigrationState(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "migration-state.yml");
        // Creates the data folder and an empty file so that later loads and the temp-file save
        // have a directory to work in.
        ensureFile();
    }

    /**
     * Unknown keys and an empty or unreadable file read as false.
     */
    public synchronized boolean isCompleted(String key) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return yaml.getBoolean(path(key, "completed"), false);
    }

    public synchronized boolean isInProgress(String key) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return yaml.getBoolean(path(key, "inProgress"), false);
    }

    public synchronized void markStarted(String key) {
        mutate(yaml -> {
            yaml.set(path(key, "inProgress"), true);
            yaml.set(path(key, "lastStartedAt"), Instant.now().toString());
        });
    }

    public synchronized void markCompleted(String key, int migratedCount) {
        mutate(yaml -> {
            yaml.set(path(key, "inProgress"), false);
            yaml.set(path(key, "completed"), true);
            yaml.set(path(key, "migratedCount"), migratedCount);
            yaml.set(path(key, "completedAt"), Instant.now().toString());
        });
    }

    public synchronized void clearInProgress(String key) {
        mutate(yaml -> yaml.set(path(key, "inProgress"), false));
    }

    private String path(String key, String suffix) {
        // Key "legacy" with suffix "completed" gives migrations.legacy.completed; a key containing
        // dots nests deeper in the YAML.
        return "migrations." + key + "." + suffix;
    }

    /**
     * Reloads from disk before applying changes, so other entries already in the file are kept.
     */
    private void mutate(Consumer<YamlConfiguration> consumer) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        consumer.accept(yaml);
        saveAtomically(yaml);
    }

    private void saveAtomically(YamlConfiguration yaml) {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");

        try {
            yaml.save(tmp);
            // Writes to a sibling temp file and then renames it over the target, so a failure
            // during the write leaves the old file intact.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            try {
                // If the temp write or the atomic move fails, for example on a filesystem without
                // atomic rename, the file is saved directly instead; only a second failure is
                // logged.
                yaml.save(file);
            } catch (IOException inner) {
                plugin.getLogger().warning("Could not persist migration-state.yml: " + inner.getMessage());
            }
        } finally {
            // Removes a temp file left behind when the move failed.
            if (tmp.exists()) tmp.delete();
        }
    }

    private void ensureFile() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not create migration-state.yml: " + ex.getMessage());
            }
        }
    }
}
