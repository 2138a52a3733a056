/*
 * When a player joins, asks the reward service asynchronously how many rewards are pending for
 * that player. If the count is positive, the listener schedules the rewards-available message one
 * tick later through the scheduler adapter for that player. Lookup failures, null counts and zero
 * counts send nothing.
 */
package dev.lanvedor.playerreport.listener;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.RewardService;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardPendingJoinListener implements Listener {

    private final JavaPlugin plugin;
    private final RewardService rewardService;
    private final Messages msg;
    private final SchedulerAdapter scheduler;

    public RewardPendingJoinListener(JavaPlugin plugin, RewardService rewardService, Messages msg) {
        this.plugin = plugin;
        this.rewardService = rewardService;
        this.msg = msg;
        this.scheduler = new SchedulerAdapter(plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A null or disabled service skips the lookup entirely.
        if (rewardService == null || !rewardService.isEnabled()) return;

        Player p = e.getPlayer();

        rewardService.getPendingCountAsync(p.getUniqueId()).whenComplete((count, throwable) -> {
            // Errors from the asynchronous lookup are dropped without any message.
            if (throwable != null) return;
            if (count == null || count <= 0) return;

            scheduler.runLaterForEntity(p, () -> {
                // The player is looked up again by UUID because they may have left between joining
                // and the delayed run.
                Player online = Bukkit.getPlayer(p.getUniqueId());
                if (online == null || !online.isOnline()) return;

                // {amount} is filled in after format, so it also works inside a header or footer.
                online.sendMessage(msg.get("rewards-available").replace("{amount}", String.valueOf(count)));
            }, 1L);
        });
    }
}
