// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }

    public ItemStack getCurrentItem() {
        Inventory top = view.getTopInventory();
        // A raw slot past the top inventory maps straight to that index of the bottom one; a
        // negative slot, as for a click outside, throws here where Bukkit returns null.
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : view.getBottomInventory().getItem(rawSlot - top.getSize());
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
