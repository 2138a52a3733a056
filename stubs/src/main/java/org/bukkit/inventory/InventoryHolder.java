// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
