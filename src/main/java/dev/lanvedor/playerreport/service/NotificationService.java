package dev.lanvedor.playerreport.service;

import dev.lanvedor.playerreport.PlayerReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * New-report notices are on for every staff member until they turn them off. With persist, the
 * staff who turned them off are kept under "disabled" in notifications.yml across restarts.
 */
public final class NotificationService {
    private final PlayerReport plugin;
    private final boolean persist;
    private final File file;
    private final Set<UUID> disabled = ConcurrentHashMap.newKeySet();

    public NotificationService(PlayerReport plugin, boolean persist) {
        this.plugin = plugin;
        this.persist = persist;
        this.file = new File(plugin.getDataFolder(), "notifications.yml");
        if (persist) {
            for (String raw : YamlConfiguration.loadConfiguration(file).getStringList("disabled")) {
                try {
                    disabled.add(UUID.fromString(raw));
                } catch (IllegalArgumentException ignored) {
                    // a malformed entry is dropped on the next save
                }
            }
        }
    }

    public boolean isEnabled(UUID playerUuid) {
        return playerUuid != null && !disabled.contains(playerUuid);
    }

    public void setEnabled(UUID playerUuid, boolean enabled) {
        if (playerUuid == null) return;
        boolean changed = enabled ? disabled.remove(playerUuid) : disabled.add(playerUuid);
        if (!changed || !persist) return;

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("disabled", new ArrayList<>(disabled.stream().map(UUID::toString).toList()));
        try {
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save notifications.yml: " + ex.getMessage());
        }
    }
}
