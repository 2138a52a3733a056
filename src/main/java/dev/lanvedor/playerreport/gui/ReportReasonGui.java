/*
 * Builds the chest that lists predefined report reasons for one target player. open sets the
 * inventory size from config and can fill every slot with a filler pane. It then lays out one item
 * for each non-blank reason from ReportCreationService in slots 0, 1, 2 and on, over the filler.
 * Each reason item is tagged "pick_reason" with the target and reason, which
 * ReportReasonGuiListener reads to move on to the confirm chest. Labels and lore come from
 * Messages with {reason} and {target} placeholders.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.ReportCreationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReportReasonGui {

    private final JavaPlugin plugin;
    private final Messages msg;
    private final ReportCreationService reportCreation;

    private final NamespacedKey actionKey;
    private final NamespacedKey targetKey;
    private final NamespacedKey reasonKey;

    /**
     * Marker holder that isOurInventory uses to recognise this chest.
     */
    public static final class ReasonHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public ReportReasonGui(JavaPlugin plugin, Messages msg, ReportCreationService reportCreation) {
        this.plugin = plugin;
        this.msg = msg;
        this.reportCreation = reportCreation;

        this.actionKey = new NamespacedKey(plugin, "reason_action");
        this.targetKey = new NamespacedKey(plugin, "reason_target");
        this.reasonKey = new NamespacedKey(plugin, "reason_value");
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    public NamespacedKey targetKey() {
        return targetKey;
    }

    public NamespacedKey reasonKey() {
        return reasonKey;
    }

    public boolean isOurInventory(InventoryHolder holder) {
        return holder instanceof ReasonHolder;
    }

    public void open(Player player, String targetName) {
        int size = normalizeInvSize(plugin.getConfig().getInt("reporting.reasonGui.size", 27));

        // Unlike the confirm chest, this title comes from Messages and uses the {target}
        // placeholder.
        String title = msg.render(msg.getRaw("gui.report-reason.title").replace("{target}", targetName == null ? "" : targetName));

        Inventory inv = Bukkit.createInventory(new ReasonHolder(), size, title);

        boolean fillerEnabled = plugin.getConfig().getBoolean("reporting.reasonGui.filler.enabled", true);

        if (fillerEnabled) {
            Material fillMat = parseMaterial(
                    plugin.getConfig().getString("reporting.reasonGui.filler.material", "GRAY_STAINED_GLASS_PANE"),
                    Material.GRAY_STAINED_GLASS_PANE
            );

            ItemStack filler = new ItemStack(fillMat);
            ItemMeta fm = filler.getItemMeta();
            fm.setDisplayName(msg.getPlain("gui.shared.filler-name"));
            filler.setItemMeta(fm);

            // The loop runs to inv.getSize() because the chest size is set in config.
            for (int i = 0; i < inv.getSize(); i++) {
                inv.setItem(i, filler);
            }
        }

        List<String> reasons = reportCreation.getPredefinedReasons();

        Material reasonMat = parseMaterial(
                plugin.getConfig().getString("reporting.reasonGui.reasonItem.material", "PAPER"),
                Material.PAPER
        );

        int slot = 0;

        for (String r : reasons) {
            // Blank reasons are skipped without using a slot, so the reason items stay next to
            // each other.
            if (r == null || r.isBlank()) continue;
            // Reasons that do not fit are dropped. With a 9-slot chest, only the first nine
            // non-blank reasons appear.
            if (slot >= inv.getSize()) break;

            ItemStack it = new ItemStack(reasonMat);
            ItemMeta meta = it.getItemMeta();

            meta.setDisplayName(msg.render(msg.getRaw("gui.report-reason.reason-item.name")
                    .replace("{reason}", r)
                    .replace("{target}", targetName == null ? "" : targetName)
            ));

            List<String> lore = new ArrayList<>();

            for (String line : msg.getRawList("gui.report-reason.reason-item.lore")) {
                lore.add(msg.render(line
                        .replace("{reason}", r)
                        .replace("{target}", targetName == null ? "" : targetName)
                ));
            }

            // If Messages gives an empty lore list, the item keeps no lore at all instead of an
            // empty one.
            if (!lore.isEmpty()) meta.setLore(lore);

            // After the click, these three tags are the listener's only source for the target and
            // reason.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "pick_reason");
            meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);
            meta.getPersistentDataContainer().set(reasonKey, PersistentDataType.STRING, r);

            it.setItemMeta(meta);

            inv.setItem(slot++, it);
        }

        player.openInventory(inv);
    }

    /**
     * Limits the size to between 9 and 54 and rounds it down to whole rows: 30 becomes 27, 100
     * becomes 54 and 5 becomes 9.
     */
    private int normalizeInvSize(int size) {
        if (size < 9) size = 9;
        if (size > 54) size = 54;
        size = (size / 9) * 9;
        return size == 0 ? 27 : size;
    }

    /**
     * Same lookup as in ReportConfirmGui: the name is trimmed and upper-cased, and a blank,
     * unknown or non-item value gives the fallback.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            Material m = Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return m.isItem() ? m : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
