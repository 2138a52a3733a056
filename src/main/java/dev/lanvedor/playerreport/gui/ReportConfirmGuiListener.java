/*
 * Handles clicks in the confirm chest built by ReportConfirmGui by reading the action, target and
 * reason tags from the clicked item. "no" sends the player back to the reason menu for the same
 * target. "yes" closes the chest and passes the target and reason to ReportCreationService.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.ReportCreationService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class ReportConfirmGuiListener implements Listener {

    private final ReportConfirmGui confirmGui;
    private final ReportReasonGui reasonGui;
    private final ReportCreationService reportCreation;
    private final Messages msg;

    public ReportConfirmGuiListener(
            ReportConfirmGui confirmGui,
            ReportReasonGui reasonGui,
            ReportCreationService reportCreation,
            Messages msg
    ) {
        this.confirmGui = confirmGui;
        this.reasonGui = reasonGui;
        this.reportCreation = reportCreation;
        this.msg = msg;
    }

    /**
     * ignoreCancelled skips clicks that another listener has already cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getView() == null) return;
        if (!confirmGui.isOurInventory(e.getView().getTopInventory().getHolder())) return;

        // The event is cancelled before any item checks, so no click moves an item while the
        // confirm chest is on top. This covers the filler, empty slots and the player's own
        // inventory.
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        String action = clicked.getItemMeta().getPersistentDataContainer()
                .get(confirmGui.actionKey(), PersistentDataType.STRING);

        if (action == null) return;

        if (action.equals("no")) {
            String target = clicked.getItemMeta().getPersistentDataContainer()
                    .get(confirmGui.targetKey(), PersistentDataType.STRING);

            p.closeInventory();
            // Without a target there is no menu to return to, so the player is left with the chest
            // closed.
            if (target == null || target.isBlank()) return;

            reasonGui.open(p, target);
            p.sendMessage(msg.get("report-select-reason").replace("{target}", target));
            return;
        }

        if (!action.equals("yes")) return;

        String target = clicked.getItemMeta().getPersistentDataContainer()
                .get(confirmGui.targetKey(), PersistentDataType.STRING);

        String reason = clicked.getItemMeta().getPersistentDataContainer()
                .get(confirmGui.reasonKey(), PersistentDataType.STRING);

        // Both tags must be present and non-blank. The yes button leaves a tag off when open
        // received a null.
        if (target == null || target.isBlank() || reason == null || reason.isBlank()) {
            p.closeInventory();
            p.sendMessage(msg.get("report-failed"));
            return;
        }

        // The chest is closed before the report is created, so it is already gone when
        // createReport runs.
        p.closeInventory();
        reportCreation.createReport(p, target, reason);
    }
}
