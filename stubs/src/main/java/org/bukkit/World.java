// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void dropItemNaturally(Location location, ItemStack item) {
        Bukkit.getServer().print("[Server] dropped " + item + " at " + location);
    }
}
