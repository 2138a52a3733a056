/*
 * Checks a permission node with fallback to legacy aliases: the result is true if the sender holds
 * the primary node or any non-blank legacy node. A null sender, or a null or blank primary, gives
 * false without checking the aliases.
 */
package dev.lanvedor.playerreport.util;

import org.bukkit.command.CommandSender;

public final class Permissions {
    private Permissions() {
    }

    public static boolean has(CommandSender sender, String primary, String... legacy) {
        if (sender == null || primary == null || primary.isBlank()) return false;
        if (sender.hasPermission(primary)) return true;
        if (legacy == null) return false;

        for (String node : legacy) {
            if (node == null || node.isBlank()) continue;
            if (sender.hasPermission(node)) return true;
        }
        return false;
    }
}
