package dev.lanvedor.playerreport.command;

import dev.lanvedor.playerreport.gui.ReportReasonGui;
import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.ReportCreationService;
import dev.lanvedor.playerreport.util.Permissions;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Command executor for {@code /report <player> [reason...]}.
 * <p>
 * Report creation is delegated to {@link ReportCreationService}.
 */
public final class ReportCommand implements CommandExecutor {
    private static final String PERM_REPORT = "playerreport.report";

    private final Messages msg;
    private final ReportCreationService reportCreation;
    private final ReportReasonGui reasonGui;
    private final JavaPlugin plugin;

    /**
     * Creates the command handler.
     *
     * @param plugin plugin instance used to read configuration
     * @param msg message provider
     * @param reportCreation core service handling report creation
     * @param reasonGui reason selection GUI
     */
    public ReportCommand(JavaPlugin plugin, Messages msg, ReportCreationService reportCreation, ReportReasonGui reasonGui) {
        this.plugin = plugin;
        this.msg = msg;
        this.reportCreation = reportCreation;
        this.reasonGui = reasonGui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can report, because the reason GUI and the reporter identity both need a
        // Player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.get("only-in-game"));
            return true;
        }

        if (!Permissions.has(player, PERM_REPORT, "PlayerReport.report")) {
            player.sendMessage(msg.get("no-permission"));
            return true;
        }

        // Every branch returns true, so Bukkit never prints the plugin.yml usage. This executor
        // sends its own messages instead.
        if (args.length == 0) {
            player.sendMessage(msg.get("usage-report"));
            return true;
        }

        // The target name is passed on as typed; this executor never checks that such a player
        // exists.
        String targetName = args[0];
        ReportCreationService.ReasonMode mode = reportCreation.getReasonMode();
        // Config is read on each invocation, so a reload takes effect without rebuilding this
        // executor.
        boolean guiEnabled = plugin.getConfig().getBoolean("reporting.reasonGui.enabled", false);
        boolean allowCommandReason = plugin.getConfig().getBoolean("reporting.reasonGui.allowCommandReason", true);

        if (args.length == 1) {
            // No reason provided. If reasons are predefined and GUI is enabled, open the Reason GUI.
            boolean hasPredefined = !reportCreation.getPredefinedReasons().isEmpty();
            // The GUI opens only when it is enabled, the mode is PREDEFINED and the list is
            // non-empty. Every other case gets missing-reason.
            if (guiEnabled && mode == ReportCreationService.ReasonMode.PREDEFINED && hasPredefined) {
                reasonGui.open(player, targetName);
                player.sendMessage(msg.get("report-select-reason").replace("{target}", targetName));
                return true;
            }
            player.sendMessage(msg.get("missing-reason"));
            return true;
        }

        // The remaining arguments are joined with spaces, so "/report Steve kill aura" gives the
        // reason "kill aura".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();

        // When the Reason GUI is enabled, predefined reasons are used and command reasons are not allowed,
        // open the GUI and redirect the player with a helpful message.
        if (guiEnabled && !allowCommandReason && mode == ReportCreationService.ReasonMode.PREDEFINED) {
            boolean hasPredefined = !reportCreation.getPredefinedReasons().isEmpty();
            if (hasPredefined) {
                player.sendMessage(msg.get("report-command-reason-disabled").replace("{target}", targetName));
                reasonGui.open(player, targetName);
                player.sendMessage(msg.get("report-select-reason").replace("{target}", targetName));
                return true;
            }

            // Fallback: even if GUI is enabled, it isn't usable (no predefined reasons).
            player.sendMessage(msg.get("missing-reason"));
            return true;
        }

        // This point is reached only when typed reasons are allowed or the GUI is off. In
        // PREDEFINED mode, a typed reason still has to match the list.
        if (mode == ReportCreationService.ReasonMode.PREDEFINED && !reportCreation.isPredefinedReason(reason)) {
            player.sendMessage(msg.get("report-reason-not-allowed"));
            // If GUI enabled and predefined, open GUI to let the player choose.
            boolean hasPredefined = !reportCreation.getPredefinedReasons().isEmpty();
            // Without a usable GUI, the player only receives the rejection message and must retype
            // the command.
            if (guiEnabled && hasPredefined) {
                reasonGui.open(player, targetName);
                player.sendMessage(msg.get("report-select-reason").replace("{target}", targetName));
            }
            return true;
        }

        // Create the report.
        reportCreation.createReport(player, targetName, reason);
        return true;
    }
}
