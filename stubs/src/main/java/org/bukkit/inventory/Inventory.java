// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title == null ? "" : title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /** Fills matching stacks first, then empty slots; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int left = stacks[i].getAmount();
            // Slots are taken in index order, so an empty slot before a similar stack is filled
            // first, unlike Bukkit, which tops up partial stacks before using empty ones.
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack here = items[slot];
                if (here == null) {
                    here = stacks[i].clone();
                    here.setAmount(0);
                    items[slot] = here;
                } else if (!here.isSimilar(stacks[i])) {
                    continue;
                }
                // Every material stacks to 64 here, where Bukkit uses the material's own maximum,
                // such as 16 or 1.
                int moved = Math.min(left, ItemStack.MAX_STACK - here.getAmount());
                here.setAmount(here.getAmount() + moved);
                left -= moved;
            }
            if (left > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
