/*
 * Handles clicks in the reason chest from ReportReasonGui. A "pick_reason" click with a non-blank
 * target and reason closes the chest and opens ReportConfirmGui for that pair, so no report is
 * filed until the player confirms. A "cancel" action only closes the chest.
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

public final class ReportReasonGuiListener implements Listener {

    private final ReportReasonGui gui;
    private final ReportConfirmGui confirmGui;
    private final ReportCreationService reportCreation;
    private final Messages msg;

    public ReportReasonGuiListener(ReportReasonGui gui, ReportConfirmGui confirmGui, ReportCreationService reportCreation, Messages msg) {
        this.gui = gui;
        this.confirmGui = confirmGui;
        this.reportCreation = reportCreation;
        this.msg = msg;
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (e.getView() == null) return;
        if (!gui.isOurInventory(e.getView().getTopInventory().getHolder())) return;

        // The event is cancelled before the item is checked, so nothing can be taken from or
        // placed into the chest.
        e.setCancelled(true);

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        String action = clicked.getItemMeta().getPersistentDataContainer()
                .get(gui.actionKey(), PersistentDataType.STRING);

        // Items without the action tag, such as the filler pane, are ignored.
        if (action == null) return;

        if (action.equals("cancel")) {
            p.closeInventory();
            return;
        }

        if (!action.equals("pick_reason")) return;

        String target = clicked.getItemMeta().getPersistentDataContainer()
                .get(gui.targetKey(), PersistentDataType.STRING);

        String reason = clicked.getItemMeta().getPersistentDataContainer()
                .get(gui.reasonKey(), PersistentDataType.STRING);

        // Missing or blank tags end the flow with the report-failed message, and the confirm chest
        // does not open.
        if (target == null || target.isBlank() || reason == null || reason.isBlank()) {
            p.closeInventory();
            p.sendMessage(msg.get("report-failed"));
            return;
        }

        // The reason chest closes first, and the confirm chest then opens in its place.
        p.closeInventory();
        confirmGui.open(p, target, reason);
    }
}
