/*
 * On each player join, sends the localized update-available message with the current version,
 * latest version and resource URL filled in. It sends only when join notifications are enabled in
 * the config (default true), the player holds the notify node or its legacy capitalized form, and
 * the plugin holds update info that reports an update.
 */
package dev.lanvedor.playerreport.update;

import dev.lanvedor.playerreport.PlayerReport;
import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.util.Permissions;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class UpdateNotifyListener implements Listener {
    private static final String PERM = "playerreport.update.notify";

    private final PlayerReport plugin;
    private final Messages msg;

    public UpdateNotifyListener(PlayerReport plugin, Messages msg) {
        this.plugin = plugin;
        this.msg = msg;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!plugin.getConfig().getBoolean("updates.notifyOnJoin", true)) return;

        Player p = e.getPlayer();
        if (!Permissions.has(p, PERM, "PlayerReport.update.notify")) return;

        PlayerReport.UpdateInfo info = plugin.getUpdateInfo();
        // A null result from getUpdateInfo sends nothing, the same as no update.
        if (info == null || !info.updateAvailable()) return;

        p.sendMessage(msg.get("update-available")
                .replace("{current}", info.currentVersion())
                .replace("{latest}", info.latestVersion())
                .replace("{url}", info.resourceUrl())
        );
    }
}
