// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player of the stand-in server; it prints what the player sees. */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private volatile boolean online;
    private volatile boolean op;
    private volatile Set<String> permissions = Set.of();
    private volatile Location location;
    private volatile InventoryView openView;

    public Player(String name, Location spawn) {
        this.name = name;
        // Every player gets the UUID an offline-mode server derives from the name, whereas an
        // online-mode server uses the account's UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.location = spawn;
    }

    /** Stand-in: marks the player online as operator or with extra permission nodes ("-node" takes one away). */
    public void join(boolean op, Set<String> permissions) {
        this.op = op;
        this.permissions = permissions;
        this.online = true;
    }

    public void quit() {
        online = false;
        openView = null;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public EntityScheduler getScheduler() { return null; }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            Bukkit.getServer().print("[" + name + "] " + ChatColor.stripColor(line));
        }
    }

    @Override
    public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        if (permissions.contains("-" + n)) return false;
        // An operator passes every node not taken away with "-node", whereas Bukkit refuses an
        // operator nodes declared with default false or not op.
        return op || permissions.contains(n) || Bukkit.getServer().isDefaultPermission(n);
    }

    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    /**
     * Null when nothing is open, where Bukkit always returns a view, the player's own inventory
     * view when no other is open.
     */
    public InventoryView getOpenInventory() { return openView; }

    /**
     * Always succeeds and fires no teleport event, where Bukkit can return false when the teleport
     * is cancelled or fails.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        Bukkit.getServer().print("[" + name + "] teleported to " + to);
        return true;
    }

    public InventoryView openInventory(Inventory inv) {
        // No InventoryOpenEvent is fired, unlike Bukkit, and any open view is replaced without a
        // close event.
        openView = new InventoryView(inv, inventory, this);
        StringBuilder sb = new StringBuilder("[" + name + "] opened inventory \"" + ChatColor.stripColor(inv.getTitle()) + "\" (" + inv.getSize() + " slots)");
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null) sb.append("\n  slot ").append(i).append(": ").append(it.describe());
        }
        Bukkit.getServer().print(sb.toString());
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        openView = null;
        Bukkit.getServer().print("[" + name + "] closed inventory");
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    public Spigot spigot() { return new Spigot(); }

    public class Spigot {
        public void sendMessage(BaseComponent component) {
            StringBuilder clicks = new StringBuilder();
            collectClicks(component, clicks);
            Player.this.sendMessage(ChatColor.stripColor(component.toLegacyText()) + clicks);
        }

        private void collectClicks(BaseComponent c, StringBuilder out) {
            ClickEvent click = c.getClickEvent();
            if (click != null) out.append(" {click: ").append(click.getValue()).append("}");
            if (c.getExtra() != null) c.getExtra().forEach(e -> collectClicks(e, out));
        }
    }
}
