/*
 * Keeps rewards that are waiting for a player in pending_rewards.yml, grouped per player UUID
 * under "pending.<uuid>.<id>", where each entry holds a type plus either a command string or an
 * item stack. The whole file is loaded into memory once in the constructor, and each public method
 * reads or edits that copy while holding one lock. Every change that actually alters the data
 * writes the full file back at once through save. Entry ids are numeric strings: addAll picks ids
 * above the highest one present, and removeLast deletes from the highest id down.
 */
package dev.lanvedor.playerreport.storage.yaml;

import dev.lanvedor.playerreport.reward.RewardType;
import dev.lanvedor.playerreport.storage.PendingRewardsStorage.PendingReward;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlPendingRewardsStorageBackend {

    private final JavaPlugin plugin;
    private final File file;
    private final YamlConfiguration yaml;
    /**
     * Guards every read and write of yaml; takeAll calls get while already holding it, which works
     * because Java monitors are reentrant, so reading and removing happen as one step.
     */
    private final Object lock = new Object();

    public YamlPendingRewardsStorageBackend(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "pending_rewards.yml");
        // ensureFile runs before loading so that a newly created empty file is the one read; when
        // rewards.enabled is false it creates nothing here.
        ensureFile();
        this.yaml = YamlConfiguration.loadConfiguration(this.file);
    }

    public File file() {
        return file;
    }

    /**
     * Builds the list from the player's entries in section key order, silently skipping any entry
     * that is not a section, has an unknown type, a blank command or no item; a missing player
     * section gives an empty list.
     */
    public List<PendingReward> get(UUID playerUuid) {
        if (playerUuid == null) return List.of();
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("pending." + playerUuid);
            if (sec == null) return List.of();

            List<PendingReward> out = new ArrayList<>();
            for (String key : sec.getKeys(false)) {
                ConfigurationSection r = sec.getConfigurationSection(key);
                if (r == null) continue;

                // The type is upper-cased before lookup, so "command" and "COMMAND" both match; a
                // missing type becomes "" and fails valueOf, which skips the entry.
                String typeRaw = r.getString("type", "");
                RewardType type;
                try {
                    type = RewardType.valueOf(typeRaw.toUpperCase());
                } catch (Exception ignored) {
                    continue;
                }

                if (type == RewardType.COMMAND) {
                    String cmd = r.getString("command", "");
                    if (cmd == null || cmd.isBlank()) continue;
                    out.add(new PendingReward(type, cmd, null));
                } else {
                    ItemStack item = r.getItemStack("item");
                    if (item == null) continue;
                    out.add(new PendingReward(type, null, item));
                }
            }
            return out;
        }
    }

    /**
     * Removes the whole player section, including entries get skipped as unreadable, but only if
     * at least one entry parsed; when none parse, the section is left in place and nothing is
     * saved.
     */
    public List<PendingReward> takeAll(UUID playerUuid) {
        if (playerUuid == null) return List.of();
        synchronized (lock) {
            List<PendingReward> out = get(playerUuid);
            if (out.isEmpty()) return List.of();

            yaml.set("pending." + playerUuid, null);
            save();
            return out;
        }
    }

    /**
     * Counts raw keys without parsing them, so it can be larger than get(...).size() when some
     * entries are unreadable.
     */
    public int count(UUID playerUuid) {
        if (playerUuid == null) return 0;
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("pending." + playerUuid);
            return sec == null ? 0 : sec.getKeys(false).size();
        }
    }

    public void add(UUID playerUuid, PendingReward reward) {
        addAll(playerUuid, List.of(reward));
    }

    public int addAll(UUID playerUuid, List<PendingReward> rewards) {
        if (playerUuid == null || rewards == null || rewards.isEmpty()) return 0;
        synchronized (lock) {
            String base = "pending." + playerUuid;
            ConfigurationSection sec = yaml.getConfigurationSection(base);
            if (sec == null) sec = yaml.createSection(base);

            // Starts one past the highest numeric key; keys "1" and "3" give nextId 4, and
            // non-numeric keys are ignored.
            int nextId = 1;
            for (String k : sec.getKeys(false)) {
                try { nextId = Math.max(nextId, Integer.parseInt(k) + 1); } catch (Exception ignored) {}
            }

            int added = 0;
            for (PendingReward reward : rewards) {
                // Null rewards are skipped before an id is taken, so the ids that are written stay
                // consecutive.
                if (reward == null) continue;

                String path = base + "." + nextId++;
                yaml.set(path + ".type", reward.type().name());
                if (reward.type() == RewardType.COMMAND) {
                    yaml.set(path + ".command", reward.command());
                } else {
                    yaml.set(path + ".item", reward.item());
                }
                added++;
            }

            // One save covers the whole batch, and none happens when every reward was null.
            if (added > 0) save();
            return added;
        }
    }

    public int clear(UUID playerUuid) {
        if (playerUuid == null) return 0;
        synchronized (lock) {
            String base = "pending." + playerUuid;
            ConfigurationSection sec = yaml.getConfigurationSection(base);
            if (sec == null) return 0;

            int count = sec.getKeys(false).size();
            yaml.set(base, null);
            save();
            return count;
        }
    }

    /**
     * Deletes the highest numeric ids first; with keys 1, 2 and 5 and amount 2 it removes 5 and 2.
     * Non-numeric keys are never removed, and the result can be less than amount.
     */
    public int removeLast(UUID playerUuid, int amount) {
        if (playerUuid == null || amount <= 0) return 0;
        synchronized (lock) {
            String base = "pending." + playerUuid;
            ConfigurationSection sec = yaml.getConfigurationSection(base);
            if (sec == null) return 0;

            List<Integer> ids = new ArrayList<>();
            for (String key : sec.getKeys(false)) {
                try {
                    ids.add(Integer.parseInt(key));
                } catch (Exception ignored) {}
            }
            ids.sort(Comparator.reverseOrder());

            int removed = 0;
            for (Integer id : ids) {
                if (removed >= amount) break;
                yaml.set(base + "." + id, null);
                removed++;
            }

            if (removed > 0) save();
            return removed;
        }
    }

    /**
     * Sums the raw entry counts of all players, counting unreadable entries as count does.
     */
    public int countAllPending() {
        synchronized (lock) {
            ConfigurationSection sec = yaml.getConfigurationSection("pending");
            if (sec == null) return 0;

            int total = 0;
            for (String uuid : sec.getKeys(false)) {
                ConfigurationSection s = sec.getConfigurationSection(uuid);
                if (s != null) total += s.getKeys(false).size();
            }
            return total;
        }
    }

    /**
     * Writes to a sibling ".tmp" file and moves it over the real file atomically, so a failed
     * write leaves the old file whole.
     */
    private void save() {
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
            // If the temp write or the atomic move fails (the move throws when the file system
            // cannot move atomically), the file is written directly instead; only a failure of
            // that second write is logged.
            try {
                yaml.save(file);
            } catch (IOException inner) {
                plugin.getLogger().severe("Failed to save pending_rewards.yml: " + inner.getMessage());
            }
        } finally {
            if (tmp.exists()) tmp.delete();
        }
    }

    /**
     * Does nothing unless rewards.enabled is true; otherwise it makes the data folder and an empty
     * file, logging failures instead of throwing.
     */
    public void ensureFile() {
        if (!plugin.getConfig().getBoolean("rewards.enabled", false)) return;

        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("Could not create plugin data folder.");
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create pending_rewards.yml: " + e.getMessage());
            }
        }
    }
}
