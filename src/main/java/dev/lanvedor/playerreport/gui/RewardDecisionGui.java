/*
 * Builds a 27-slot inventory asking staff whether to grant rewards for a report. The title comes
 * from a language template with {id}, {reporter} and {target} filled in. Every slot is filled with
 * gray panes, then slots 11 and 15 receive yes/no wool items tagged with an action and the report
 * id. RewardHolder marks the inventory so that RewardDecisionGuiListener can recognise it, and
 * that listener reads the same two keys and uses the scheduler exposed here.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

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

public final class RewardDecisionGui {

  private final JavaPlugin plugin;
  private final Messages msg;

  private final NamespacedKey actionKey;
  private final NamespacedKey reportIdKey;

  private final SchedulerAdapter scheduler;

  public RewardDecisionGui(JavaPlugin plugin, Messages msg) {
    this.plugin = plugin;
    this.msg = msg;

    // These keys are namespaced to the plugin. The listener must read the tags with these same
    // instances, which is why accessors expose them.
    this.actionKey = new NamespacedKey(plugin, "reward_action");
    this.reportIdKey = new NamespacedKey(plugin, "reward_report_id");

    // The listener uses this scheduler to return to the player's context after asynchronous reward
    // grants complete.
    this.scheduler = new SchedulerAdapter(plugin);
  }

  public NamespacedKey actionKey() { return actionKey; }
  public NamespacedKey reportIdKey() { return reportIdKey; }
  public JavaPlugin plugin() { return plugin; }
  public SchedulerAdapter scheduler() { return scheduler; }

  public enum View { DECISION }

  public static final class RewardHolder implements InventoryHolder {
    /**
     * The holder carries no state and getInventory returns null; only its type identifies the
     * inventory.
     */
    @Override public Inventory getInventory() { return null; }
  }

  public boolean isOurInventory(InventoryHolder holder) {
    return holder instanceof RewardHolder;
  }

  public void open(Player staff, String reportId, String reporterName, String targetName) {
    // Null names become "", but reportId is used as given, and String.replace throws
    // NullPointerException on a null replacement.
    String title = msg.render(msg.getRaw("gui.reward-decision.title")
      .replace("{id}", reportId)
      .replace("{reporter}", reporterName == null ? "" : reporterName)
      .replace("{target}", targetName == null ? "" : targetName));

    Inventory inv = Bukkit.createInventory(new RewardHolder(), 27, title);

    ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
    ItemMeta fm = filler.getItemMeta();
    fm.setDisplayName(msg.getPlain("gui.shared.filler-name"));
    filler.setItemMeta(fm);
    // The fillers carry no tags, so the listener ignores clicks on them.
    for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

    inv.setItem(11, createActionItem(Material.LIME_WOOL, msg.getPlain("gui.reward-decision.yes"), "reward_yes", reportId));
    inv.setItem(15, createActionItem(Material.RED_WOOL, msg.getPlain("gui.reward-decision.no"), "reward_no", reportId));

    staff.openInventory(inv);
  }

  private ItemStack createActionItem(Material mat, String name, String action, String reportId) {
    ItemStack it = new ItemStack(mat);
    ItemMeta meta = it.getItemMeta();
    meta.setDisplayName(name);

    meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
    meta.getPersistentDataContainer().set(reportIdKey, PersistentDataType.STRING, reportId);

    it.setItemMeta(meta);
    return it;
  }
}
