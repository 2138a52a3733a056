/*
 * Starts the plugin by building the message provider, an async coordinator, an optional shared SQL
 * database, report storage, and the notification, webhook, report-creation and reward services. It
 * then creates the GUIs, commands and listeners and hands each of them those shared instances. The
 * construction order matters because later objects take earlier ones as constructor arguments.
 * Retention purges and update checks run in the background and report back through callbacks. A
 * reload re-reads the config, refreshes each subsystem and returns a future tied to the report
 * cache reload. Shutdown cancels the timer and closes rewards, storage, the coordinator and
 * finally the database.
 */
package dev.lanvedor.playerreport;

import dev.lanvedor.playerreport.command.ReportCommand;
import dev.lanvedor.playerreport.command.ReportsCommand;
import dev.lanvedor.playerreport.gui.ReportConfirmGui;
import dev.lanvedor.playerreport.gui.ReportConfirmGuiListener;
import dev.lanvedor.playerreport.gui.ReportReasonGui;
import dev.lanvedor.playerreport.gui.ReportReasonGuiListener;
import dev.lanvedor.playerreport.gui.ReportsGui;
import dev.lanvedor.playerreport.gui.ReportsGuiListener;
import dev.lanvedor.playerreport.gui.RewardDecisionGui;
import dev.lanvedor.playerreport.gui.RewardDecisionGuiListener;
import dev.lanvedor.playerreport.lang.Messages;
import org.bstats.bukkit.Metrics;
import dev.lanvedor.playerreport.listener.RewardPendingJoinListener;
import dev.lanvedor.playerreport.placeholder.PlayerReportExpansion;
import dev.lanvedor.playerreport.service.DiscordWebhookService;
import dev.lanvedor.playerreport.service.NotificationService;
import dev.lanvedor.playerreport.service.ReportCreationService;
import dev.lanvedor.playerreport.service.RewardService;
import dev.lanvedor.playerreport.storage.ReportStorage;
import dev.lanvedor.playerreport.storage.StorageType;
import dev.lanvedor.playerreport.storage.sql.Database;
import dev.lanvedor.playerreport.update.SpigotUpdateChecker;
import dev.lanvedor.playerreport.update.UpdateNotifyListener;
import dev.lanvedor.playerreport.util.AsyncCoordinator;
import dev.lanvedor.playerreport.util.Retention;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main entry point for the <b>PlayerReport</b> plugin.
 * <p>
 * This class initializes all subsystems (storage, rewards, GUIs, notifications)
 * and wires Bukkit commands and event listeners.
 */
public final class PlayerReport extends JavaPlugin {

    private Messages messages;
    private AsyncCoordinator asyncCoordinator;
    private Database database; // null when not using SQL
    private ReportStorage reportStorage;
    private NotificationService notificationService;
    private DiscordWebhookService discordWebhookService;
    private ReportCreationService reportCreationService;
    private ReportReasonGui reportReasonGui;
    private ReportConfirmGui reportConfirmGui;
    private ReportsGui reportsGui;
    private RewardService rewardService;
    private RewardDecisionGui rewardDecisionGui;
    private PlayerReportExpansion placeholderExpansion;
    private SpigotUpdateChecker updateChecker;
    /**
     * Volatile because the update-check callback writes it, possibly off the main thread, while
     * listeners read it through getUpdateInfo.
     */
    private volatile UpdateInfo updateInfo;
    /**
     * Volatile because reloads and shutdown replace or cancel it; it holds the only handle to the
     * repeating retention timer.
     */
    private volatile SchedulerAdapter.TaskHandle retentionTask;

    /**
     * Update information snapshot for the running server version.
     * Used by listeners to notify admins when an update is available.
     */
    public record UpdateInfo(
            String currentVersion,
            String latestVersion,
            boolean updateAvailable,
            String resourceUrl
    ) {}

    /**
     * Initializes configuration resources, persistence layer, GUIs and integrations.
     */
    @Override
    public void onEnable() {
        // Copy default config and ensure lang file exists
        saveDefaultConfig();
        // With replace set to false, an existing lang.yml on disk is kept, so server owners' edits
        // survive restarts.
        saveResource("lang.yml", false);
        messages = new Messages(this, "lang.yml");
        asyncCoordinator = new AsyncCoordinator(this);

        // This must run before ReportStorage and RewardService are built, since both take the
        // database; a null value means every store uses YAML.
        this.database = createSharedDatabaseIfNeeded();
        this.reportStorage = new ReportStorage(this, database, asyncCoordinator);

        // Defaults to true when the key is absent.
        boolean persist = getConfig().getBoolean("notifications.persist", true);
        this.notificationService = new NotificationService(this, persist);

        this.discordWebhookService = new DiscordWebhookService(this, asyncCoordinator, messages);

        this.reportCreationService = new ReportCreationService(
                this,
                messages,
                reportStorage,
                notificationService,
                discordWebhookService
        );

        // GUIs & services
        this.reportReasonGui = new ReportReasonGui(this, messages, reportCreationService);
        // The reason and confirm GUIs are built before the commands and listeners at the end of
        // onEnable, which receive these instances.
        this.reportConfirmGui = new ReportConfirmGui(this, messages);

        // Reward system
        this.rewardService = new RewardService(this, messages, reportStorage, database, asyncCoordinator);
        // Shares the database with report storage, so pending rewards sit on the same backend
        // chosen in createSharedDatabaseIfNeeded.
        this.rewardDecisionGui = new RewardDecisionGui(this, messages);


        // PlaceholderAPI integration
        setupPlaceholderApi();


        // Retention cleanup (background)
        restartRetentionSchedule();


        // Commands (main thread)
        PluginCommand reportCmd = Objects.requireNonNull(getCommand("report"), "Command 'report' not defined in plugin.yml");
        // requireNonNull throws if plugin.yml lacks the command, which aborts the enable instead
        // of failing later on a null executor.
        reportCmd.setExecutor(new ReportCommand(this, messages, reportCreationService, reportReasonGui));

        // Created here because both the reports command and ReportsGuiListener below need this
        // same instance.
        this.reportsGui = new ReportsGui(this, reportStorage, messages);
        PluginCommand reportsCmd = Objects.requireNonNull(getCommand("reports"), "Command 'reports' not defined in plugin.yml");
        reportsCmd.setExecutor(new ReportsCommand(this, messages, reportsGui, notificationService, reportStorage, discordWebhookService, rewardService));

        // Listeners
        getServer().getPluginManager().registerEvents(new ReportsGuiListener(reportsGui, reportStorage, messages, discordWebhookService, rewardService, rewardDecisionGui), this);
        // The reward-decision listener gets reportsGui so it can work with the reports view after
        // a decision is made.
        getServer().getPluginManager().registerEvents(new RewardDecisionGuiListener(rewardDecisionGui, rewardService, reportsGui, messages), this);
        getServer().getPluginManager().registerEvents(new RewardPendingJoinListener(this, rewardService, messages), this);
        getServer().getPluginManager().registerEvents(new ReportReasonGuiListener(reportReasonGui, reportConfirmGui, reportCreationService, messages), this);
        getServer().getPluginManager().registerEvents(new ReportConfirmGuiListener(reportConfirmGui, reportReasonGui, reportCreationService, messages), this);


        // Update checker (SpigotMC resource page)
        this.updateChecker = new SpigotUpdateChecker(this, asyncCoordinator, 22371);
        // This listener reads the result stored by runUpdateCheck through getUpdateInfo.
        getServer().getPluginManager().registerEvents(new UpdateNotifyListener(this, messages), this);

        // First async check immediately on enable
        runUpdateCheck();


        // Metrics (bStats)
        new Metrics(this, 21213);

        getLogger().info("PlayerReport enabled");
    }

    /**
     * Creates a shared {@link Database} if at least one component (reports/pending rewards)
     * requires SQL. When reports use SQL, pending rewards use the same backend.
     *
     * @return initialized database or {@code null} for pure YAML setups
     */
    private Database createSharedDatabaseIfNeeded() {
        // Both types default to YAML, and requireSharedSql defaults to true.
        StorageType reportsType = StorageType.fromConfig(getConfig().getString("storage.reports.type", "YAML"));
        StorageType pendingType = StorageType.fromConfig(getConfig().getString("storage.pendingRewards.type", "YAML"));
        boolean requireSharedSql = getConfig().getBoolean("rewards.transactional.requireSharedSql", true);

        // Use a single SQL backend for reports and pending rewards
        StorageType effectiveType = StorageType.YAML;
        // Example: reports on SQL type T and pending rewards on YAML gives T. Reports on YAML and
        // pending rewards on T also gives T. Both on YAML returns null. When reports are not on
        // YAML, their type always wins.
        if (reportsType != StorageType.YAML) {
            // If reports use SQL, we will use the reports type
            effectiveType = reportsType;

            // Pending rewards use the reports backend whatever this flag says; the flag only
            // decides whether the mismatch gets logged.
            if (requireSharedSql && pendingType != StorageType.YAML && pendingType != reportsType) {
                getLogger().warning("storage.pendingRewards.type=" + pendingType + " was overridden to " + reportsType + " to keep rewards and reports on the same SQL backend.");
            }
        } else if (pendingType != StorageType.YAML) {
            effectiveType = pendingType;
        }

        if (effectiveType == StorageType.YAML) return null;

        Database shared = Database.fromConfig(this, effectiveType);
        // The database is initialized before it is returned, so storage and rewards receive a
        // ready database; any exception from init propagates out of onEnable.
        shared.init();
        return shared;
    }

    /**
     * Runs on both enable and reload. It unregisters the expansion when the config or
     * PlaceholderAPI no longer allow it, and registers it only if none is held yet.
     */
    private void setupPlaceholderApi() {
        boolean enabledInConfig = getConfig().getBoolean("placeholderapi.enabled", true);
        boolean papiPresent = getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;

        if (!enabledInConfig || !papiPresent) {
            // If previously registered, try to unregister
            if (placeholderExpansion != null) {
                // Throwable is swallowed so that a failing unregister cannot interrupt a reload.
                try { placeholderExpansion.unregister(); } catch (Throwable ignored) {}
                placeholderExpansion = null;
            }
            // A warning is logged only when support is enabled in the config but the plugin is
            // missing; turning it off in the config stays silent.
            if (enabledInConfig && !papiPresent) {
                getLogger().warning("PlaceholderAPI support enabled in config, but PlaceholderAPI is not installed.");
            }
            return;
        }

        if (placeholderExpansion == null) {
            // The expansion reads from reportStorage, which must already exist; onEnable builds it
            // earlier.
            placeholderExpansion = new PlayerReportExpansion(this, reportStorage);
            boolean ok = placeholderExpansion.register();
            if (ok) {
                getLogger().info("PlaceholderAPI integration enabled.");
            } else {
                getLogger().warning("Failed to register PlaceholderAPI expansion.");
            }
        }
    }

    /**
     * Reload also calls this, so the old timer is cancelled first; otherwise each reload would
     * stack another repeating purge.
     */
    private void restartRetentionSchedule() {
        if (retentionTask != null) {
            retentionTask.cancel();
            retentionTask = null;
        }

        // Run once at startup (async)
        runRetentionCleanupAsync();

        // The interval is clamped to at least 1200 ticks. A configured 600 becomes 1200, and the
        // default is 36000.
        long intervalTicks = Math.max(20L * 60, getConfig().getLong("delete.retentionCleanupIntervalTicks", 20L * 60 * 30)); // 30m
        // Both the initial delay and the period equal the interval, because the startup run has
        // already happened just above.
        retentionTask = asyncCoordinator.scheduler().runGlobalTimer(this::runRetentionCleanupAsync, intervalTicks, intervalTicks);
    }

    private void runRetentionCleanupAsync() {
        String modeRaw = getConfig().getString("delete.mode", "TAG");
        String retentionRaw = getConfig().getString("delete.retention", "0");

        // Purging happens only in TAG mode, compared case-insensitively; any other mode skips it.
        if (!"TAG".equalsIgnoreCase(modeRaw)) return;
        long seconds = Retention.parseToSeconds(retentionRaw);
        // A non-positive parsed retention turns purging off.
        if (seconds <= 0) return;

        // Failures are only logged, and the timer keeps running. A null or zero count logs
        // nothing.
        reportStorage.purgeDeletedOlderThanSecondsAsync(seconds).whenComplete((purged, throwable) -> {
            if (throwable != null) {
                getLogger().warning("Retention purge failed: " + throwable.getMessage());
                return;
            }
            if (purged != null && purged > 0) {
                getLogger().info("Purged " + purged + " deleted reports due to retention policy.");
            }
        });
    }

    /**
     * Reloads plugin-related configuration and refreshes cached data.
     * <p>
     * Reloads config, messages, rewards, PlaceholderAPI integration, the retention schedule
     * and the update check, then triggers an asynchronous cache reload of reports.
     * </p>
     */
    public CompletableFuture<Void> reloadPluginConfigsAsync() {
        // The config is reloaded first so that every later step reads the new values.
        reloadConfig();
        messages.reload();
        asyncCoordinator.reloadFromConfig();

        rewardService.reload();
        setupPlaceholderApi();
        // This replaces the running timer so that a changed interval or mode takes effect.
        restartRetentionSchedule();

        // Re-check for updates after a reload
        runUpdateCheck();

        // The returned future completes only when the report cache reload finishes; the update
        // check is started but not awaited.
        return reportStorage.reloadCacheAsync().thenAccept(ignored -> {});
    }

    /**
     * Triggers an asynchronous update check against the SpigotMC resource page.
     * Stores the result in {@link #updateInfo} for later use by listeners.
     */
    private void runUpdateCheck() {
        // The guard covers calls made before the checker is constructed in onEnable.
        if (updateChecker == null) return;

        String current = getDescription().getVersion();
        updateChecker.fetchLatestVersionAsync(latestOpt -> {
            // An empty result clears any earlier snapshot instead of keeping a stale one.
            if (latestOpt.isEmpty()) {
                updateInfo = null;
                return;
            }
            String latest = latestOpt.get();
            boolean newer = SpigotUpdateChecker.isNewerThan(latest, current);
            // The snapshot is stored even when no update exists, so listeners can tell the check
            // finished with updateAvailable set to false.
            updateInfo = new UpdateInfo(current, latest, newer, updateChecker.getResourceUrl());

            if (newer) {
                getLogger().warning("Update available: " + current + " -> " + latest + " (" + updateChecker.getResourceUrl() + ")");
            }
        });
    }

    /**
     * Returns the most recent update check result (may be {@code null} until checked).
     */
    public UpdateInfo getUpdateInfo() {
        // This is null before the first check completes and after a check that returned no
        // version.
        return updateInfo;
    }

    /**
     * Closes database connections and performs best-effort cleanup on shutdown.
     */
    @Override
    public void onDisable() {
        // The retention timer is cancelled first so that no purge starts against storage that is
        // about to close.
        if (retentionTask != null) {
            retentionTask.cancel();
            retentionTask = null;
        }

        if (placeholderExpansion != null) {
            try { placeholderExpansion.unregister(); } catch (Throwable ignored) {}
            placeholderExpansion = null;
        }

        // Each field is null-checked because Bukkit may call onDisable after onEnable failed
        // partway.
        if (rewardService != null) {
            // Each close has its own try block, so one failure does not skip the rest.
            try { rewardService.close(); } catch (Exception ignored) {}
        }

        if (reportStorage != null) {
            try { reportStorage.close(); } catch (Exception ignored) {}
        }

        if (asyncCoordinator != null) {
            try { asyncCoordinator.close(); } catch (Exception ignored) {}
        }

        // The database is closed last, after the reward and storage components that were built
        // with it.
        if (database != null) {
            try { database.close(); } catch (Exception ignored) {}
        }
        getLogger().info("PlayerReport disabled");
    }
}
