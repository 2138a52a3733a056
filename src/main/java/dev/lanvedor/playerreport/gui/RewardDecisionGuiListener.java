/*
 * Handles clicks in the reward decision inventory and cancels every click there. It reads the
 * action and report-id tags from the clicked item. "reward_yes" grants rewards asynchronously,
 * then reports the outcome and opens the report details. "reward_no" sends a skipped message and
 * opens details without any storage change.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.RewardService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class RewardDecisionGuiListener implements Listener {

  private final RewardDecisionGui gui;
  private final RewardService rewardService;
  private final ReportsGui reportsGui;
  private final Messages msg;

  public RewardDecisionGuiListener(RewardDecisionGui gui, RewardService rewardService, ReportsGui reportsGui, Messages msg) {
    this.gui = gui;
    this.rewardService = rewardService;
    this.reportsGui = reportsGui;
    this.msg = msg;
  }

  @EventHandler(ignoreCancelled = true)
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (e.getView() == null) return;

    if (!gui.isOurInventory(e.getView().getTopInventory().getHolder())) return;

    // The click is cancelled before the item checks, so fillers and the player's own inventory
    // cannot be changed while this view is open.
    e.setCancelled(true);

    ItemStack clicked = e.getCurrentItem();
    if (clicked == null || !clicked.hasItemMeta()) return;

    String action = clicked.getItemMeta().getPersistentDataContainer().get(gui.actionKey(), PersistentDataType.STRING);
    String reportId = clicked.getItemMeta().getPersistentDataContainer().get(gui.reportIdKey(), PersistentDataType.STRING);
    // Both tags are required; filler panes have neither, so clicks on them end here.
    if (action == null || reportId == null) return;

    switch (action) {
      case "reward_yes" -> {
        // The grant completes asynchronously, so the reply is rescheduled for the player and
        // skipped if they have gone offline. A false result and an exception both produce the
        // not-granted message.
        rewardService.grantRewardsForReportIfEligibleAsync(reportId)
          .whenComplete((ok, throwable) -> gui.scheduler().runForEntity(p, () -> {
            if (!p.isOnline()) return;
            p.sendMessage(Boolean.TRUE.equals(ok) && throwable == null
              ? msg.get("reward-granted")
              : msg.get("reward-not-granted"));
            reportsGui.openDetails(p, reportId);
          }));
      }
      case "reward_no" -> {
        p.sendMessage(msg.get("reward-skipped"));
        reportsGui.openDetails(p, reportId);
      }
      default -> {}
    }
  }
}
