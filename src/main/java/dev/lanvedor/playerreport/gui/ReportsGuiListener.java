/*
 * Routes clicks in the reports inventory to list navigation, deletion, report details, status
 * changes, teleports and configured commands. onClick cancels every click in an inventory that
 * ReportsGui recognises and reads the action tag stored on the clicked item. It then dispatches on
 * the holder's view type: details and status-select views have their own handlers, and the list
 * view handles paging, filters and per-report clicks. Status changes go through applyStatusChange,
 * which writes to storage asynchronously and then returns to the player's scheduler context before
 * notifying Discord, handling rewards and reopening a view. onQuit clears the per-player state
 * that ReportsGui keeps.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.service.DiscordWebhookService;
import dev.lanvedor.playerreport.service.RewardService;
import dev.lanvedor.playerreport.storage.ReportStorage;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class ReportsGuiListener implements Listener {

  private final ReportsGui gui;
  private final ReportStorage storage;
  private final Messages msg;
  private final DiscordWebhookService discord;
  private final RewardService rewardService;
  private final RewardDecisionGui rewardDecisionGui;

  public ReportsGuiListener(
    ReportsGui gui,
    ReportStorage storage,
    Messages msg,
    DiscordWebhookService discord,
    RewardService rewardService,
    RewardDecisionGui rewardDecisionGui
  ) {
    this.gui = gui;
    this.storage = storage;
    this.msg = msg;
    this.discord = discord;
    this.rewardService = rewardService;
    this.rewardDecisionGui = rewardDecisionGui;
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // Drops whatever per-player view state ReportsGui keeps under this UUID, so the state does not
    // persist after the player leaves.
    gui.clearPlayerState(event.getPlayer().getUniqueId());
  }

  @EventHandler(ignoreCancelled = true)
  public void onClick(InventoryClickEvent e) {
    if (!(e.getWhoClicked() instanceof Player p)) return;
    if (e.getView() == null) return;

    if (!gui.isOurInventory(e.getView().getTopInventory().getHolder())) return;

    // The click is cancelled before any item checks. Clicks on empty slots, untagged fillers or
    // the player's own bottom inventory therefore cannot move items while this view is open.
    e.setCancelled(true);

    ItemStack clicked = e.getCurrentItem();
    if (clicked == null || !clicked.hasItemMeta()) return;

    // Items without the action tag, such as decoration, end the click here with no effect.
    String action = clicked.getItemMeta().getPersistentDataContainer()
      .get(gui.getActionKey(), PersistentDataType.STRING);
    if (action == null) return;

    // This cast holds only as long as isOurInventory accepts nothing but ReportsHolder instances;
    // any other holder type would throw ClassCastException.
    ReportsGui.ReportsHolder holder =
      (ReportsGui.ReportsHolder) e.getView().getTopInventory().getHolder();

    if (holder.type() == ReportsGui.ViewType.DETAILS) {
      handleDetailsClick(p, action, clicked);
      return;
    }

    if (holder.type() == ReportsGui.ViewType.STATUS_SELECT) {
      handleStatusSelectClick(p, action, clicked);
      return;
    }

    // After each list-view action changes the player's view settings, openList redraws the page
    // with the new settings.
    switch (action) {
      case "page_next" -> {
        gui.nextPage(p);
        gui.openList(p);
        return;
      }
      case "page_prev" -> {
        gui.prevPage(p);
        gui.openList(p);
        return;
      }
      case "cycle_filter" -> {
        gui.cycleFilter(p);
        gui.openList(p);
        return;
      }
      case "cycle_sort" -> {
        gui.cycleSort(p);
        gui.openList(p);
        return;
      }
      case "toggle_my_handler" -> {
        gui.toggleOnlyMyHandler(p);
        gui.openList(p);
        return;
      }
      case "confirm_delete" -> {
        String reportId = clicked.getItemMeta().getPersistentDataContainer()
          .get(gui.getReportIdKey(), PersistentDataType.STRING);
        if (reportId == null) return;

        // The delete future may complete off the player's thread, so runForEntity moves the
        // follow-up back to the player, and the online check skips anyone who has left. Both an
        // exception and a false result lead to the failure message.
        storage.deleteReportAsync(reportId, gui.getDeleteModeFromConfig())
          .whenComplete((ok, throwable) -> gui.getSchedulerAdapter().runForEntity(p, () -> {
            if (!p.isOnline()) return;
            if (throwable == null && Boolean.TRUE.equals(ok)) {
              gui.openList(p);
            } else {
              p.sendMessage(msg.get("reports-gui-delete-failed"));
            }
          }));
        return;
      }
      case "cancel_delete" -> {
        gui.openList(p);
        return;
      }
      default -> {}
    }

    // In the list view, any other action does nothing unless it marks a report entry.
    if (!action.equals("report_item")) return;

    String reportId = clicked.getItemMeta().getPersistentDataContainer()
      .get(gui.getReportIdKey(), PersistentDataType.STRING);
    if (reportId == null) return;

    // The id is looked up in storage's current list, so a report deleted after the page was drawn
    // ends the click silently.
    Optional<ReportEntry> reportOpt = storage.getReports().stream()
      .filter(r -> reportId.equals(r.id()))
      .findFirst();

    if (reportOpt.isEmpty()) return;

    ReportEntry report = reportOpt.get();

    // Left click opens details and middle click advances the status. Other clicks first try the
    // configured commands, and a plain right click falls back to the delete confirmation only if
    // no commands ran. Click types such as shift-clicks match neither path and do nothing.
    if (e.getClick() == ClickType.LEFT) {
      gui.openDetails(p, reportId);
      return;
    }

    if (e.getClick() == ClickType.MIDDLE) {
      // Middle click only moves forward: null becomes OPEN, OPEN becomes IN_PROGRESS and
      // IN_PROGRESS becomes CLOSED. CLOSED maps to null, so clicking a closed report does nothing.
      ReportStatus next = nextStatus(report.status());
      if (next == null || next == report.status()) return;

      applyStatusChange(p, reportId, report.status(), next);
      return;
    }

    // For example, if Player-Commands.RIGHT lists commands, a right click runs them and returns
    // here, and the delete confirmation never opens.
    boolean executed = handleCommands(p, report, e.getClick());
    if (executed) return;

    if (e.getClick() == ClickType.RIGHT) {
      gui.openConfirm(p, reportId, report.target());
    }
  }

  /**
   * Writes the new status asynchronously, then notifies Discord, handles rewards and reopens a
   * view. The return value is computed synchronously, before the write finishes, and is true when
   * closing leads to the reward decision path rather than simple handling.
   */
  private boolean applyStatusChange(Player actor, String reportId, ReportStatus oldStatus, ReportStatus next) {
    // Both auto-claim flags default to true when the config keys are missing.
    boolean autoClaim = gui.getPlugin().getConfig().getBoolean("claims.autoClaimOnInProgress", true);
    boolean autoClaimOnClosed = gui.getPlugin().getConfig().getBoolean("claims.autoClaimOnClosed", true);

    // The handler is captured before the write so that a reset to OPEN can announce its removal. A
    // missing report or a null handler both become "".
    ReportEntry before = storage.getReportById(reportId).orElse(null);
    String oldHandler = before == null ? "" : (before.handler() == null ? "" : before.handler());

    CompletableFuture<Boolean> future;
    // IN_PROGRESS and CLOSED pass the actor's name and UUID along with the matching auto-claim
    // flag. Any other target status, meaning OPEN, uses the overload without claim data.
    if (next == ReportStatus.IN_PROGRESS) {
      future = storage.setStatusAsync(reportId, next, actor.getName(), actor.getUniqueId().toString(), autoClaim);
    } else if (next == ReportStatus.CLOSED) {
      future = storage.setStatusAsync(reportId, next, actor.getName(), actor.getUniqueId().toString(), autoClaimOnClosed);
    } else {
      future = storage.setStatusAsync(reportId, next);
    }

    future.whenComplete((success, throwable) -> gui.getSchedulerAdapter().runForEntity(actor, () -> {
      if (!actor.isOnline()) return;

      if (throwable == null && Boolean.TRUE.equals(success)) {
        // The report is read again after the write, so the Discord notifications and the reward
        // GUI see the stored state rather than the pre-change entry.
        Runnable afterStatusUpdate = () -> {
          ReportEntry updated = storage.getReportById(reportId).orElse(null);
          if (updated != null) {
            discord.onStatusChanged(updated, oldStatus, next, actor.getName());
            // A reopened report that previously had a handler also produces a handler-changed
            // notice, with "" as the new handler.
            if (next == ReportStatus.OPEN && oldHandler != null && !oldHandler.isBlank()) {
              discord.onHandlerChanged(updated, "", actor.getName());
            }
          }

          // When closing with rewards enabled, simple handling grants rewards automatically and
          // reopens the list whatever the grant outcome. Otherwise staff get the yes/no decision
          // GUI. If that GUI is null or the report has vanished, the code falls through to the
          // list.
          if (next == ReportStatus.CLOSED && rewardService != null && rewardService.isEnabled()) {
            if (rewardService.isSimpleHandlingEnabled()) {
              rewardService.grantRewardsForReportIfEligibleAsync(reportId)
                .whenComplete((granted, grantThrowable) -> gui.getSchedulerAdapter().runForEntity(actor, () -> gui.openList(actor)));
              return;
            }

            if (rewardDecisionGui != null && updated != null) {
              rewardDecisionGui.open(actor, reportId, updated.reporter(), updated.target());
              return;
            }
          }

          gui.openList(actor);
        };

        // Reopening a report also clears its handler, and afterStatusUpdate waits for that so the
        // re-read entry reflects it. The clear result itself is not checked.
        if (next == ReportStatus.OPEN) {
          storage.clearHandlerAsync(reportId)
            .whenComplete((cleared, clearThrowable) -> gui.getSchedulerAdapter().runForEntity(actor, afterStatusUpdate));
        } else {
          afterStatusUpdate.run();
        }
      } else {
        actor.sendMessage(msg.get("reports-gui-status-update-failed"));
      }
    }));

    return next == ReportStatus.CLOSED && rewardService != null && rewardService.isEnabled() && !rewardService.isSimpleHandlingEnabled();
  }

  private boolean handleCommands(Player p, ReportEntry r, ClickType click) {
    // Runs the commands configured for this click type and returns true once a non-empty list
    // exists, even if every entry is blank. Only LEFT, RIGHT and MIDDLE map to config keys.
    ConfigurationSection sec = gui.getPlugin().getConfig().getConfigurationSection("GUI.Default-Item.Player-Commands");
    if (sec == null) return false;

    String key = switch (click) {
      case LEFT -> "LEFT";
      case RIGHT -> "RIGHT";
      case MIDDLE -> "MIDDLE";
      default -> null;
    };
    if (key == null) return false;

    List<String> cmds = sec.getStringList(key);
    if (cmds == null || cmds.isEmpty()) return false;

    for (String raw : cmds) {
      if (raw == null || raw.isBlank()) continue;

      // Placeholders are filled from the report and the clicking player. A leading slash is
      // stripped because both dispatchCommand and performCommand expect the command without it.
      String cmd = gui.applyPlaceholders(raw, r, p).trim();
      if (cmd.startsWith("/")) cmd = cmd.substring(1);

      // The prefix match ignores case, so "/console: say hi" becomes "console: say hi" and the
      // console runs "say hi". Entries without the prefix run as the clicking player, using that
      // player's permissions.
      if (cmd.regionMatches(true, 0, "CONSOLE:", 0, "CONSOLE:".length())) {
        String real = cmd.substring("CONSOLE:".length()).trim();
        if (!real.isBlank()) {
          Bukkit.dispatchCommand(Bukkit.getConsoleSender(), real);
        }
      } else {
        p.performCommand(cmd);
      }
    }

    return true;
  }

  private void handleDetailsClick(Player p, String action, ItemStack clicked) {
    // The report id is read from the clicked item rather than the holder, so items without that
    // tag end the click here.
    String reportId = clicked.getItemMeta().getPersistentDataContainer()
      .get(gui.getReportIdKey(), PersistentDataType.STRING);
    if (reportId == null) return;

    Optional<ReportEntry> reportOpt = storage.getReports().stream()
      .filter(r -> reportId.equals(r.id()))
      .findFirst();

    if (reportOpt.isEmpty()) {
      p.sendMessage(msg.get("report-not-found-generic"));
      gui.openList(p, true);
      return;
    }

    ReportEntry report = reportOpt.get();

    // After a teleport the details view is reopened so the staff member stays on the same report.
    // Unknown actions also just redraw details.
    switch (action) {
      case "back_to_reports" -> gui.openList(p, false);
      case "open_status_select" -> gui.openStatusSelect(p, reportId);
      case "tp_reporter_current" -> {
        teleportToCurrent(p, report.reporterUuid(), report.reporter());
        gui.openDetails(p, reportId);
      }
      case "tp_reporter_snapshot" -> {
        teleportToSnapshot(p, report.reporterLocation());
        gui.openDetails(p, reportId);
      }
      case "tp_target_current" -> {
        teleportToCurrent(p, report.targetUuid(), report.target());
        gui.openDetails(p, reportId);
      }
      case "tp_target_snapshot" -> {
        teleportToSnapshot(p, report.targetLocation());
        gui.openDetails(p, reportId);
      }
      default -> gui.openDetails(p, reportId);
    }
  }

  private void handleStatusSelectClick(Player actor, String action, ItemStack clicked) {
    String reportId = clicked.getItemMeta().getPersistentDataContainer()
      .get(gui.getReportIdKey(), PersistentDataType.STRING);
    if (reportId == null) return;

    Optional<ReportEntry> reportOpt = storage.getReports().stream()
      .filter(r -> reportId.equals(r.id()))
      .findFirst();

    if (reportOpt.isEmpty()) {
      actor.sendMessage(msg.get("report-not-found-generic"));
      gui.openList(actor, false);
      return;
    }

    ReportEntry report = reportOpt.get();

    // Choosing the status the report already has only returns to details, and nothing is written
    // to storage.
    switch (action) {
      case "status_back_details" -> gui.openDetails(actor, reportId);
      case "status_set_open" -> {
        if (report.status() != ReportStatus.OPEN) {
          applyStatusChange(actor, reportId, report.status(), ReportStatus.OPEN);
        } else {
          gui.openDetails(actor, reportId);
        }
      }
      case "status_set_in_progress" -> {
        if (report.status() != ReportStatus.IN_PROGRESS) {
          applyStatusChange(actor, reportId, report.status(), ReportStatus.IN_PROGRESS);
        } else {
          gui.openDetails(actor, reportId);
        }
      }
      case "status_set_closed" -> {
        if (report.status() != ReportStatus.CLOSED) {
          applyStatusChange(actor, reportId, report.status(), ReportStatus.CLOSED);
        } else {
          gui.openDetails(actor, reportId);
        }
      }
      default -> gui.openDetails(actor, reportId);
    }
  }

  private void teleportToCurrent(Player admin, String uuidRaw, String fallbackName) {
    Player target = null;

    // A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which is
    // swallowed, and the lookup falls back to the exact name. Both lookups find only online
    // players.
    try {
      if (uuidRaw != null && !uuidRaw.isBlank()) {
        target = Bukkit.getPlayer(UUID.fromString(uuidRaw));
      }
    } catch (Exception ignored) {}

    if (target == null && fallbackName != null && !fallbackName.isBlank()) {
      target = Bukkit.getPlayerExact(fallbackName);
    }

    if (target == null) {
      admin.sendMessage(msg.get("location-player-offline"));
      return;
    }

    admin.teleport(target.getLocation());
    admin.sendMessage(msg.get("teleported"));
  }

  private void teleportToSnapshot(Player admin, String serializedLoc) {
    // A null result from deserializeLocation, for example when no snapshot was stored, produces
    // the not-available message instead of a teleport.
    Location loc = storage.deserializeLocation(serializedLoc);
    if (loc == null) {
      admin.sendMessage(msg.get("location-not-available"));
      return;
    }

    admin.teleport(loc);
    admin.sendMessage(msg.get("teleported"));
  }

  private ReportStatus nextStatus(ReportStatus current) {
    if (current == null) return ReportStatus.OPEN;
    return switch (current) {
      case OPEN -> ReportStatus.IN_PROGRESS;
      case IN_PROGRESS -> ReportStatus.CLOSED;
      default -> null;
    };
  }
}
