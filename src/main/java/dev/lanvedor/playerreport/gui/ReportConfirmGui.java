/*
 * Builds the yes/no confirmation chest shown after a player picks a report reason. open fills all
 * 27 slots with a filler pane, then puts a confirm button in slot 11 and a cancel button in slot
 * 15. Each button carries an action string, the target and the reason as persistent-data tags, so
 * ReportConfirmGuiListener can act on a click with no session state kept anywhere else. A
 * ConfirmHolder marks the chest so the listener can tell it apart from other inventories.
 * Materials and labels come from the plugin config, with built-in defaults.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;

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

public final class ReportConfirmGui {

    private final JavaPlugin plugin;
    private final Messages msg;

    /**
     * Keys for the tags on the buttons. The listener reads them back through the accessors below,
     * so both sides must use this instance's keys.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey targetKey;
    private final NamespacedKey reasonKey;

    /**
     * Marker holder: isOurInventory recognises the confirm chest by this type, not by its title.
     */
    public static final class ConfirmHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public ReportConfirmGui(JavaPlugin plugin, Messages msg) {
        this.plugin = plugin;
        this.msg = msg;
        this.actionKey = new NamespacedKey(plugin, "confirm_action");
        this.targetKey = new NamespacedKey(plugin, "confirm_target");
        this.reasonKey = new NamespacedKey(plugin, "confirm_reason");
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
        return holder instanceof ConfirmHolder;
    }

    public void open(Player player, String targetName, String reason) {
        // Fixed at three rows. The filler loop and the button slots 11 and 15 depend on this size.
        int size = 27;

        // The placeholders are replaced before render, so the target and reason text also pass
        // through render. A null value becomes empty text.
        String title = msg.render(
                plugin.getConfig().getString("reporting.reasonGui.confirm.title", "&cReport &f%target% &cfor &b%reason%&c?")
                        .replace("%target%", targetName == null ? "" : targetName)
                        .replace("%reason%", reason == null ? "" : reason)
        );

        Inventory inv = Bukkit.createInventory(new ConfirmHolder(), size, title);

        Material fillMat = parseMaterial(
                plugin.getConfig().getString("reporting.reasonGui.confirm.filler.material", "GRAY_STAINED_GLASS_PANE"),
                Material.GRAY_STAINED_GLASS_PANE
        );

        ItemStack filler = new ItemStack(fillMat);
        ItemMeta fm = filler.getItemMeta();
        fm.setDisplayName(msg.getPlain("gui.shared.filler-name"));
        filler.setItemMeta(fm);

        // The filler goes in first so the buttons placed afterwards overwrite slots 11 and 15.
        for (int i = 0; i < size; i++) {
            inv.setItem(i, filler);
        }

        Material yesMat = parseMaterial(
                plugin.getConfig().getString("reporting.reasonGui.confirm.confirm-button.material", "LIME_WOOL"),
                Material.LIME_WOOL
        );

        ItemStack yes = new ItemStack(yesMat);
        ItemMeta ym = yes.getItemMeta();
        ym.setDisplayName(msg.render(plugin.getConfig().getString("reporting.reasonGui.confirm.confirm-button.name", "&aYes")));
        ym.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "yes");
        // A null target or reason is left off the button, and the listener then answers with the
        // failure message.
        if (targetName != null) ym.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);
        if (reason != null) ym.getPersistentDataContainer().set(reasonKey, PersistentDataType.STRING, reason);

        yes.setItemMeta(ym);
        inv.setItem(11, yes);

        Material noMat = parseMaterial(
                plugin.getConfig().getString("reporting.reasonGui.confirm.cancel-button.material", "RED_WOOL"),
                Material.RED_WOOL
        );

        ItemStack no = new ItemStack(noMat);
        ItemMeta nm = no.getItemMeta();
        nm.setDisplayName(msg.render(plugin.getConfig().getString("reporting.reasonGui.confirm.cancel-button.name", "&cNo")));
        // The cancel button keeps the target but not the reason, so the listener can reopen the
        // reason menu for the same player.
        nm.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "no");
        if (targetName != null) nm.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, targetName);

        no.setItemMeta(nm);
        inv.setItem(15, no);

        player.openInventory(inv);
    }

    /**
     * Looks up a config material name without regard to case, e.g. " lime_wool " becomes
     * LIME_WOOL. Blank input, an unknown name (valueOf throws) or a material that is not an item
     * gives the fallback.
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
