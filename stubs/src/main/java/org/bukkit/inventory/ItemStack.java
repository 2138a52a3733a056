// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, Serializable {
    static final int MAX_STACK = 64;

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta() { return meta != null; }
    /**
     * With no meta a blank one comes back for every material, where Bukkit gives null for air.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The map YAML stores for this item. */
    public Map<String, Object> serialize() {
        // Amount is always written and name and lore sit flat beside type, where Bukkit leaves out
        // an amount of 1 and nests display data under a separate meta entry.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.getDisplayName() != null) map.put("name", meta.getDisplayName());
        if (meta != null && meta.getLore() != null) map.put("lore", meta.getLore());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack it = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), ((Number) map.getOrDefault("amount", 1)).intValue());
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta m = new ItemMeta();
            m.setDisplayName((String) map.get("name"));
            m.setLore((List<String>) map.get("lore"));
            it.setItemMeta(m);
        }
        return it;
    }

    /** Material, amount, name and lore, as the stand-in prints an item. */
    public String describe() {
        StringBuilder sb = new StringBuilder(toString());
        if (meta != null && meta.getDisplayName() != null) sb.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta != null && meta.getLore() != null) meta.getLore().forEach(l -> sb.append(" | ").append(ChatColor.stripColor(l)));
        return sb.toString();
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
