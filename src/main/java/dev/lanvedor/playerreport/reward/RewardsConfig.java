package dev.lanvedor.playerreport.reward;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the rewards for a successful report from rewards.yml in the data folder, saving the bundled
 * default on first start. Each entry under "successful" is either a COMMAND with a command line
 * (%player% is kept for the claim) or an ITEM with a material and an amount. Bad entries are skipped
 * with a warning.
 */
public final class RewardsConfig {

    public record RewardDefinition(RewardType type, String command, ItemStack item) {}

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Replaced as a whole on reload, so readers on other threads always see one complete list.
     */
    private volatile List<RewardDefinition> successfulRewards = List.of();

    public RewardsConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "rewards.yml");
        reload();
    }

    public void reload() {
        if (!file.exists()) plugin.saveResource("rewards.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        List<RewardDefinition> out = new ArrayList<>();
        ConfigurationSection sec = yaml.getConfigurationSection("successful");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                ConfigurationSection entry = sec.getConfigurationSection(key);
                RewardDefinition def = entry == null ? null : parse(entry);
                if (def == null) {
                    plugin.getLogger().warning("[Rewards] Skipped invalid reward 'successful." + key + "' in rewards.yml");
                } else {
                    out.add(def);
                }
            }
        }
        successfulRewards = List.copyOf(out);
    }

    public List<RewardDefinition> getSuccessfulRewards() {
        return successfulRewards;
    }

    private RewardDefinition parse(ConfigurationSection entry) {
        final RewardType type;
        final Material material;
        try {
            type = RewardType.valueOf(entry.getString("type", "").trim().toUpperCase(Locale.ROOT));
            if (type == RewardType.COMMAND) {
                String command = entry.getString("command", "").trim();
                return command.isBlank() ? null : new RewardDefinition(type, command, null);
            }
            material = Material.valueOf(entry.getString("material", "").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int amount = entry.getInt("amount", 1);
        if (!material.isItem() || amount < 1) return null;
        return new RewardDefinition(type, null, new ItemStack(material, amount));
    }
}
