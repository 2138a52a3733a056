/*
 * Validates and files a player report, then reports the outcome back to the reporter. createReport
 * checks the target name and reason, resolves the target, and rejects self-reports, immune live
 * targets, active cooldowns and reporters at their open-report limit before handing the report to
 * storage asynchronously. The storage future's completion runs on the reporter's entity scheduler.
 * On success it stamps both cooldown maps, confirms to the reporter, notifies admins who have
 * notifications on, and passes the created report to the Discord service. The cooldown maps are
 * static, so every instance shares them, and they change only after a save succeeds.
 */
package dev.lanvedor.playerreport.service;

import dev.lanvedor.playerreport.PlayerReport;
import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.storage.ReportStorage;
import dev.lanvedor.playerreport.util.Permissions;
import dev.lanvedor.playerreport.util.PlayerLookup;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class ReportCreationService {
    private static final String PERM_ADMIN = "playerreport.admin";
    private static final String PERM_BYPASS_COOLDOWN = "playerreport.bypass.cooldown";
    private static final String PERM_IMMUNE = "playerreport.immune";

    /**
     * Time of each reporter's last successful report, in epoch milliseconds. A missing entry reads
     * as 0, which makes the elapsed time huge, so a first report never waits.
     */
    private static final Map<UUID, Long> LAST_REPORT_AT_MS_BY_REPORTER = new ConcurrentHashMap<>();
    /**
     * Same as the reporter map but keyed by target UUID, and checked against its own configurable
     * window in checkTargetCooldown.
     */
    private static final Map<UUID, Long> LAST_REPORT_AT_MS_BY_TARGET = new ConcurrentHashMap<>();

    /**
     * When found is false, player is null and name is the raw name that was typed.
     */
    private record TargetResolution(boolean found, OfflinePlayer player, String name) {}

    public enum ReasonMode {
        FREETEXT,
        PREDEFINED,
        BOTH;

        /**
         * Trims the value and matches it case-insensitively, so " both " gives BOTH. Null input,
         * or any exception from valueOf for an unknown name, falls back to FREETEXT.
         */
        public static ReasonMode fromConfig(String raw) {
            if (raw == null) return FREETEXT;
            try {
                return ReasonMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                return FREETEXT;
            }
        }
    }

    private final PlayerReport plugin;
    private final Messages msg;
    private final ReportStorage storage;
    private final NotificationService notificationService;
    private final DiscordWebhookService discord;
    private final SchedulerAdapter scheduler;

    public ReportCreationService(PlayerReport plugin, Messages msg, ReportStorage storage,
                                 NotificationService notificationService, DiscordWebhookService discord) {
        this.plugin = plugin;
        this.msg = msg;
        this.storage = storage;
        this.notificationService = notificationService;
        this.discord = discord;
        // Used to run the save-completion callback in the reporter entity's scheduling context.
        this.scheduler = new SchedulerAdapter(plugin);
    }

    public ReasonMode getReasonMode() {
        return ReasonMode.fromConfig(plugin.getConfig().getString("reporting.reasonMode", "FREETEXT"));
    }

    /**
     * Rereads the config list on every call, trims each entry and drops null or blank ones,
     * keeping the configured order.
     */
    public List<String> getPredefinedReasons() {
        List<String> raw = plugin.getConfig().getStringList("reporting.predefinedReasons");
        if (raw == null) return List.of();
        List<String> out = new ArrayList<>();
        for (String s : raw) {
            if (s == null) continue;
            String t = s.trim();
            if (!t.isBlank()) out.add(t);
        }
        return out;
    }

    /**
     * Compares trimmed input case-insensitively, so "  Hacking " matches a configured "hacking".
     */
    public boolean isPredefinedReason(String reason) {
        if (reason == null) return false;
        String r = reason.trim();
        if (r.isBlank()) return false;
        for (String p : getPredefinedReasons()) {
            if (p.equalsIgnoreCase(r)) return true;
        }
        return false;
    }

    public boolean createReport(Player reporter, String targetName, String reason) {
        if (reporter == null) return false;
        if (targetName == null || targetName.isBlank()) {
            reporter.sendMessage(msg.get("usage-report"));
            return false;
        }

        // A null reason becomes "", so it is rejected by the blank check below in every mode.
        String trimmedReason = reason == null ? "" : reason.trim();
        ReasonMode mode = getReasonMode();

        if (trimmedReason.isBlank()) {
            reporter.sendMessage(msg.get("missing-reason"));
            return false;
        }
        // Only PREDEFINED restricts the text; FREETEXT and BOTH accept any non-blank reason.
        if (mode == ReasonMode.PREDEFINED && !isPredefinedReason(trimmedReason)) {
            reporter.sendMessage(msg.get("report-reason-not-allowed"));
            return false;
        }

        // When this is true, resolveTarget accepts only an exact-name online player, and a miss
        // sends target-must-be-online instead of player-not-found.
        boolean requireOnline = plugin.getConfig().getBoolean("reporting.requireOnlineTarget", false);
        TargetResolution targetResolution = resolveTarget(targetName, requireOnline);
        if (!targetResolution.found()) {
            reporter.sendMessage((requireOnline ? msg.get("target-must-be-online") : msg.get("player-not-found")).replace("{target}", targetName));
            return false;
        }

        OfflinePlayer targetOff = targetResolution.player();
        String resolvedTargetName = targetResolution.name();
        // Checks by UUID and also by case-insensitive name, so a matching name still blocks the
        // report when the resolution carried no player.
        if ((targetOff != null && reporter.getUniqueId().equals(targetOff.getUniqueId())) || resolvedTargetName.equalsIgnoreCase(reporter.getName())) {
            reporter.sendMessage(msg.get("report-self-not-allowed"));
            return false;
        }

        // Immunity is a permission check, which needs a live Player, so an offline target is never
        // treated as immune here.
        Player liveTarget = resolveLivePlayer(targetOff, resolvedTargetName);
        if (liveTarget != null && Permissions.has(liveTarget, PERM_IMMUNE, "PlayerReport.immune")) {
            reporter.sendMessage(msg.get("report-target-immune").replace("{target}", liveTarget.getName()));
            return false;
        }

        if (!checkReporterCooldown(reporter)) return false;
        if (!checkTargetCooldown(reporter, targetOff)) return false;

        // The limit is clamped to at least 1, so a configured 0 or negative value still allows one
        // open report.
        int maxOpen = Math.max(1, plugin.getConfig().getInt("reporting.maxOpenReportsPerReporter", 5));
        int currentOpen = storage.countOpenReportsByReporter(reporter.getUniqueId(), reporter.getName());
        if (currentOpen >= maxOpen) {
            reporter.sendMessage(msg.get("report-limit-reached").replace("{limit}", String.valueOf(maxOpen)));
            return false;
        }

        // Positions are cloned at command time, before the asynchronous save.
        Location reporterLoc = reporter.getLocation().clone();
        Location targetLoc = liveTarget != null ? liveTarget.getLocation().clone() : null;

        // Returns true once the save is queued. The real outcome reaches the reporter only through
        // messages sent in this callback.
        storage.saveReportAsync(reporter, targetOff, trimmedReason, reporterLoc, targetLoc)
            .whenComplete((created, throwable) -> scheduler.runForEntity(reporter, () -> {
                // If the reporter has left, the callback does nothing: no cooldown is stamped and
                // no admin or Discord notice is sent.
                if (!reporter.isOnline()) {
                    return;
                }
                // A result with a null or blank id counts as a failed save, just like an
                // exception.
                if (throwable != null || created == null || created.id() == null || created.id().isBlank()) {
                    reporter.sendMessage(msg.get("report-failed"));
                    if (throwable != null) {
                        plugin.getLogger().severe("Could not create report asynchronously: " + throwable.getMessage());
                    }
                    return;
                }
                long now = System.currentTimeMillis();
                LAST_REPORT_AT_MS_BY_REPORTER.put(reporter.getUniqueId(), now);
                if (targetOff.getUniqueId() != null) {
                    LAST_REPORT_AT_MS_BY_TARGET.put(targetOff.getUniqueId(), now);
                }
                reporter.sendMessage(msg.get("report-saved"));

                String notify = msg.get("admin-notify")
                    .replace("{reporter}", reporter.getName())
                    .replace("{target}", resolvedTargetName)
                    .replace("{reason}", trimmedReason);
                // Only online players with the admin permission who have notifications enabled in
                // notificationService receive the notice.
                Bukkit.getOnlinePlayers().stream()
                    .filter(p -> Permissions.has(p, PERM_ADMIN, "PlayerReport.admin"))
                    .filter(p -> notificationService.isEnabled(p.getUniqueId()))
                    .forEach(p -> p.sendMessage(notify));

                discord.onReportCreated(created);
            }));

        return true;
    }

    /**
     * Example: with a 10 s cooldown and a last report 3.2 s ago, waitMs is 10000 - 3200 = 6800,
     * which the rounding below shows as 7 seconds. A cooldown of 0 or less disables the check.
     */
    private boolean checkReporterCooldown(Player reporter) {
        if (Permissions.has(reporter, PERM_BYPASS_COOLDOWN, "PlayerReport.bypass.cooldown")) return true;
        int cooldownSeconds = Math.max(0, plugin.getConfig().getInt("reporting.cooldownSeconds", 10));
        if (cooldownSeconds <= 0) return true;

        long now = System.currentTimeMillis();
        long last = LAST_REPORT_AT_MS_BY_REPORTER.getOrDefault(reporter.getUniqueId(), 0L);
        long waitMs = cooldownSeconds * 1000L - (now - last);
        if (waitMs <= 0) return true;

        // Ceiling division, so any leftover fraction shows as a whole second and never as 0.
        long waitSec = (waitMs + 999L) / 1000L;
        reporter.sendMessage(msg.get("report-cooldown").replace("{seconds}", String.valueOf(waitSec)));
        return false;
    }

    /**
     * Uses the same bypass permission as the reporter cooldown. The window defaults to 0, so this
     * check is off unless it is configured.
     */
    private boolean checkTargetCooldown(Player reporter, OfflinePlayer target) {
        if (Permissions.has(reporter, PERM_BYPASS_COOLDOWN, "PlayerReport.bypass.cooldown")) return true;
        if (target == null || target.getUniqueId() == null) return true;

        int cooldownSeconds = Math.max(0, plugin.getConfig().getInt("reporting.targetCooldownSeconds", 0));
        if (cooldownSeconds <= 0) return true;

        long now = System.currentTimeMillis();
        long last = LAST_REPORT_AT_MS_BY_TARGET.getOrDefault(target.getUniqueId(), 0L);
        long waitMs = cooldownSeconds * 1000L - (now - last);
        if (waitMs <= 0) return true;

        long waitSec = (waitMs + 999L) / 1000L;
        reporter.sendMessage(msg.get("target-cooldown")
            .replace("{target}", target.getName() == null ? "unknown" : target.getName())
            .replace("{seconds}", String.valueOf(waitSec)));
        return false;
    }

    /**
     * An exact online name match wins first. With requireOnline the lookup stops there. Otherwise
     * PlayerLookup may resolve a known player, and it counts as found only when it carries a
     * non-null player.
     */
    private TargetResolution resolveTarget(String rawName, boolean requireOnline) {
        Player online = Bukkit.getPlayerExact(rawName);
        if (online != null) {
            return new TargetResolution(true, online, online.getName());
        }
        if (requireOnline) {
            return new TargetResolution(false, null, rawName);
        }
        var resolved = PlayerLookup.resolveKnownPlayer(plugin, storage, rawName);
        if (resolved != null && resolved.found() && resolved.player() != null) {
            return new TargetResolution(true, resolved.player(), resolved.name());
        }
        return new TargetResolution(false, null, rawName);
    }

    /**
     * Looks the player up by UUID first, then falls back to an exact name match, and returns null
     * when the player is offline.
     */
    private Player resolveLivePlayer(OfflinePlayer targetOff, String fallbackName) {
        if (targetOff != null && targetOff.getUniqueId() != null) {
            Player byUuid = Bukkit.getPlayer(targetOff.getUniqueId());
            if (byUuid != null) return byUuid;
        }
        if (fallbackName == null || fallbackName.isBlank()) return null;
        return Bukkit.getPlayerExact(fallbackName);
    }
}
