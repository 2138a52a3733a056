/*
 * Turns a successful report into stored rewards for its reporter, and later delivers those rewards
 * in game. Granting loads the report, builds pending entries from the configured successful
 * rewards, and saves them together with the report's rewardGranted flag. With shared SQL this
 * happens in one transaction; otherwise the pending entries are removed again if the flag write
 * fails. Claiming takes every pending entry out of storage on the IO side, hands them out on the
 * player's entity scheduler, and writes back any that were not handed out. Two concurrent key sets
 * stop one report from being granted twice at once, and one player from claiming twice at once,
 * within this instance.
 */
package dev.lanvedor.playerreport.service;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.reward.RewardType;
import dev.lanvedor.playerreport.reward.RewardsConfig;
import dev.lanvedor.playerreport.storage.PendingRewardsStorage;
import dev.lanvedor.playerreport.storage.ReportStorage;
import dev.lanvedor.playerreport.storage.StorageType;
import dev.lanvedor.playerreport.storage.sql.Database;
import dev.lanvedor.playerreport.util.AsyncCoordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reward pipeline:
 *  - For a successful report, store the rewards in pending storage and mark report.rewardGranted=true.
 *  - The reporter claims the pending rewards later.
 */
public final class RewardService implements AutoCloseable {

    private final JavaPlugin plugin;
    private final Messages msg;
    private final ReportStorage reportStorage;
    private final PendingRewardsStorage pending;
    private final RewardsConfig rewardsConfig;
    /**
     * Ids of reports whose grant is running. A second grant for the same id returns false at once
     * instead of waiting. The id is always removed in the finally block.
     */
    private final Set<String> rewardGrantInProgress = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of players with a claim in progress. Each is removed only when the whole claim future
     * completes, whatever the outcome.
     */
    private final Set<UUID> claimInProgress = ConcurrentHashMap.newKeySet();
    private final AsyncCoordinator asyncCoordinator;

    public RewardService(JavaPlugin plugin,
                         Messages msg,
                         ReportStorage reportStorage,
                         Database sharedDatabase,
                         AsyncCoordinator asyncCoordinator) {
        this.plugin = plugin;
        this.msg = msg;
        this.reportStorage = reportStorage;
        this.asyncCoordinator = asyncCoordinator;
        boolean requireSharedSql = plugin.getConfig().getBoolean("rewards.transactional.requireSharedSql", true);
        // The pending storage gets the report backend type and the requireSharedSql flag, which
        // defaults to true. These inputs decide whether the transactional grant path is used.
        this.pending = new PendingRewardsStorage(plugin, sharedDatabase, asyncCoordinator, reportStorage.type(), requireSharedSql);
        this.rewardsConfig = new RewardsConfig(plugin);
    }

    public void reload() {
        // Reloads the reward definitions before pending.ensureFiles runs.
        rewardsConfig.reload();
        pending.ensureFiles();
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("rewards.enabled", false);
    }

    /** Reads the simple report handling flag, preferring the camelCase key over the kebab-case one. */
    public boolean isSimpleHandlingEnabled() {
        // Primary key (camelCase)
        if (plugin.getConfig().contains("rewards.simpleReportHandling")) {
            return plugin.getConfig().getBoolean("rewards.simpleReportHandling", false);
        }
        // Alternative key (kebab-case)
        if (plugin.getConfig().contains("rewards.simple-report-handling")) {
            return plugin.getConfig().getBoolean("rewards.simple-report-handling", false);
        }
        // Default
        return plugin.getConfig().getBoolean("rewards.simpleReportHandling", false);
    }

    public CompletableFuture<Boolean> grantRewardsForReportIfEligibleAsync(String reportId) {
        // Runs the blocking grant through the coordinator's IO executor, so game threads do not
        // wait on storage.
        return asyncCoordinator.supplyIo(() -> grantRewardsForReportIfEligible(reportId));
    }

    /**
     * Store rewards for the reporter of the successful report.
     *
     * @param reportId the report id
     * @return true if rewards were stored, false otherwise
     */
    public boolean grantRewardsForReportIfEligible(String reportId) {
        if (!isEnabled()) return false;
        if (reportId == null || reportId.isBlank()) return false;
        // This check runs before the try block, so a rejected duplicate never reaches the finally
        // block and cannot remove the id held by the grant already running.
        if (!rewardGrantInProgress.add(reportId)) return false;

        UUID reporterUuid = null;
        int added = 0;
        try {
            var maybe = reportStorage.getReportById(reportId);
            if (maybe.isEmpty()) {
                plugin.getLogger().warning("[Rewards] Not stored: report not found (id=" + reportId + ")");
                return false;
            }
            var report = maybe.get();
            // A report already marked as granted returns false without logging, so repeated calls
            // for the same report store nothing more.
            if (report.rewardGranted()) return false;
            if (report.reporterUuid() == null || report.reporterUuid().isBlank()) {
                plugin.getLogger().warning("[Rewards] Not stored: missing reporterUuid (id=" + reportId + ")");
                return false;
            }
            try {
                reporterUuid = UUID.fromString(report.reporterUuid());
            } catch (Exception parseEx) {
                plugin.getLogger().warning("[Rewards] Not stored: invalid reporterUuid (id=" + reportId + ")");
                return false;
            }

            // Parse configured rewards into a stable list.
            List<PendingRewardsStorage.PendingReward> rewardsToStore = new ArrayList<>();
            // A COMMAND reward with a blank command is skipped. Every other type is treated as an
            // item, and its stack is cloned so the stored entry is separate from the config's
            // copy.
            for (var def : rewardsConfig.getSuccessfulRewards()) {
                if (def == null) continue;
                if (def.type() == RewardType.COMMAND) {
                    String cmd = def.command();
                    if (cmd != null && !cmd.isBlank()) {
                        rewardsToStore.add(new PendingRewardsStorage.PendingReward(RewardType.COMMAND, cmd, null));
                    }
                } else {
                    ItemStack it = def.item();
                    if (it == null) continue;
                    rewardsToStore.add(new PendingRewardsStorage.PendingReward(RewardType.ITEM, null, it.clone()));
                }
            }
            if (rewardsToStore.isEmpty()) {
                plugin.getLogger().warning("[Rewards] Not stored: no valid rewards parsed (check rewards.yml)");
                return false;
            }

            boolean persisted;
            // YAML reports always use the fallback path, even when the pending storage reports
            // shared-SQL transactions.
            if (pending.isSharedSqlTransactional() && reportStorage.type() != StorageType.YAML) {
                // Preferred path with SQL: one transaction, so rewards + rewardGranted cannot diverge.
                persisted = pending.addAllAndMarkReportRewardGrantedAtomically(reporterUuid, reportId, rewardsToStore);
                if (persisted) {
                    // The flag was written by the pending storage's transaction, so the report is
                    // re-read from the backend afterwards. added is set only after that write
                    // succeeds.
                    reportStorage.refreshReportFromBackend(reportId);
                    added = rewardsToStore.size();
                }
            } else {
                // Fallback for YAML or non-transactional backends.
                added = pending.addAll(reporterUuid, rewardsToStore);
                if (added <= 0) {
                    plugin.getLogger().warning("[Rewards] Not stored: rewards could not be persisted");
                    return false;
                }
                persisted = reportStorage.setRewardGranted(reportId, true);
                if (!persisted) {
                    pending.removeLast(reporterUuid, added);
                    plugin.getLogger().warning("[Rewards] Rolled back pending rewards because rewardGranted flag could not be persisted (id=" + reportId + ")");
                    return false;
                }
            }

            // Only the transactional path can reach here with persisted false; the fallback path
            // has already returned on its failures.
            if (!persisted) {
                return false;
            }

            notifyOnlineReporter(reporterUuid);

            return true;
        } catch (Exception ex) {
            // Undoes pending entries only on the fallback path, and only after some were added.
            // The transactional path is excluded here.
            if (reporterUuid != null && added > 0 && (!pending.isSharedSqlTransactional() || reportStorage.type() == StorageType.YAML)) {
                pending.removeLast(reporterUuid, added);
            }
            plugin.getLogger().severe("[Rewards] Failed to store rewards for report " + reportId + ": " + ex.getMessage());
            return false;
        } finally {
            rewardGrantInProgress.remove(reportId);
        }
    }

    /**
     * Reads the count on the IO side and sends the message through runSync, looking the player up
     * again because they may have left in the meantime. Errors and a zero count are silently
     * ignored.
     */
    private void notifyOnlineReporter(UUID reporterUuid) {
        Player p = Bukkit.getPlayer(reporterUuid);
        if (p == null || !p.isOnline()) return;
        asyncCoordinator.supplyIo(() -> pending.count(reporterUuid))
                .whenComplete((count, throwable) -> {
                    if (throwable != null) return;
                    if (count == null || count <= 0) return;
                    asyncCoordinator.runSync(() -> {
                        Player refreshed = Bukkit.getPlayer(reporterUuid);
                        if (refreshed == null || !refreshed.isOnline()) return;
                        refreshed.sendMessage(msg.get("rewards-available").replace("{amount}", String.valueOf(count)));
                    });
                });
    }

    /**
     * Returns the number of rewards handed out. Disabled rewards, a null player or a claim already
     * in progress complete at once with 0; in the last two cases claimInProgress is not touched.
     */
    public CompletableFuture<Integer> claimAsync(Player player) {
        if (player == null) return CompletableFuture.completedFuture(0);
        if (!isEnabled()) {
            player.sendMessage(msg.get("rewards-disabled"));
            return CompletableFuture.completedFuture(0);
        }

        UUID playerUuid = player.getUniqueId();
        if (!claimInProgress.add(playerUuid)) {
            player.sendMessage(msg.get("rewards-claim-in-progress"));
            return CompletableFuture.completedFuture(0);
        }

        // takeAll removes the entries from storage before delivery, so every failure path below
        // must write them back.
        return asyncCoordinator.supplyIo(() -> pending.takeAll(playerUuid))
            .handle((list, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().severe("[Rewards] Failed to load pending rewards for " + player.getName() + ": " + throwable.getMessage());
                    asyncCoordinator.runSync(() -> {
                        if (player.isOnline()) {
                            player.sendMessage(msg.get("rewards-load-failed"));
                        }
                    });
                    return CompletableFuture.completedFuture(0);
                }

                if (list == null || list.isEmpty()) {
                    asyncCoordinator.runSync(() -> {
                        if (player.isOnline()) {
                            player.sendMessage(msg.get("rewards-nothing"));
                        }
                    });
                    return CompletableFuture.completedFuture(0);
                }

                CompletableFuture<Integer> result = new CompletableFuture<>();
                // result is completed inside the entity task, so the claim lock is held until
                // delivery actually finishes.
                asyncCoordinator.runForEntity(player, () -> {
                    List<PendingRewardsStorage.PendingReward> remaining = new ArrayList<>(list);
                    int given = 0;
                    try {
                        // The player left between the storage read and this task, so the whole
                        // list is written back and the claim reports 0.
                        if (!player.isOnline()) {
                            // Rewards were already taken from storage; put them back.
                            List<PendingRewardsStorage.PendingReward> restore = new ArrayList<>(list);
                            asyncCoordinator.runIo(() -> pending.addAll(playerUuid, restore));
                            result.complete(0);
                            return;
                        }

                        // Each processed entry, including null or blank ones, removes the head of
                        // remaining. If an exception is thrown, remaining holds exactly the
                        // undelivered entries, including the one that threw. Example: with 3
                        // rewards and a failure on the second, given is 1 and entries two and
                        // three are restored.
                        for (PendingRewardsStorage.PendingReward reward : list) {
                            if (reward == null) {
                                remaining.remove(0);
                                continue;
                            }

                            if (reward.type() == RewardType.COMMAND) {
                                String cmd = reward.command();
                                if (cmd != null && !cmd.isBlank()) {
                                    // Replaces %player% with the player's name, strips one leading
                                    // slash, and runs the command as the console.
                                    String real = cmd.replace("%player%", player.getName());
                                    if (real.startsWith("/")) real = real.substring(1);
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), real);
                                    given++;
                                }
                            } else {
                                ItemStack it = reward.item();
                                if (it != null) {
                                    // Items that do not fit in the inventory are dropped at the
                                    // player's feet, and the reward still counts as given.
                                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(it.clone());
                                    if (!leftover.isEmpty()) {
                                        leftover.values().forEach(stack -> player.getWorld().dropItemNaturally(player.getLocation(), stack));
                                    }
                                    given++;
                                }
                            }

                            remaining.remove(0);
                        }

                        player.sendMessage(msg.get("rewards-claimed").replace("{amount}", String.valueOf(given)));
                        result.complete(given);
                    } catch (Exception ex) {
                        // Only the undelivered tail is written back. The player gets the
                        // partial-restored message, and given counts what was already handed out.
                        List<PendingRewardsStorage.PendingReward> restore = new ArrayList<>(remaining);
                        asyncCoordinator.runIo(() -> pending.addAll(playerUuid, restore));
                        plugin.getLogger().severe("[Rewards] Failed while giving claimed rewards to " + player.getName() + ": " + ex.getMessage());
                        if (player.isOnline()) {
                            player.sendMessage(msg.get("rewards-claim-partial-restored"));
                        }
                        result.complete(given);
                    }
                });
                return result;
            })
            .thenCompose(future -> future)
            .whenComplete((ignored, throwable) -> claimInProgress.remove(playerUuid));
    }

    public int getPendingCount(UUID playerUuid) {
        // Reads storage on the calling thread. getPendingCountAsync does the same read through the
        // IO executor.
        return pending.count(playerUuid);
    }

    public CompletableFuture<Integer> getPendingCountAsync(UUID playerUuid) {
        return asyncCoordinator.supplyIo(() -> pending.count(playerUuid));
    }

    @Override
    public void close() {
        // Closes the pending storage built in the constructor.
        pending.close();
    }
}
