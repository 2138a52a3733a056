// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private final Player owner;

    public PlayerInventory(Player owner) {
        super(null, 36, owner.getName());
        this.owner = owner;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = super.addItem(stacks);
        for (int i = 0; i < stacks.length; i++) {
            int given = stacks[i].getAmount() - (leftover.containsKey(i) ? leftover.get(i).getAmount() : 0);
            if (given > 0) Bukkit.getServer().print("[" + owner.getName() + "] received " + stacks[i].getType() + " x" + given);
        }
        return leftover;
    }
}
