/*
 * Handles the /reports command for in-game players only. A claim request is checked first under
 * its own permission. Every other path needs the admin permission, and some subcommands also need
 * their own node. Subcommands hand work to the GUI, storage, notification, reward and webhook
 * collaborators. Storage and reload calls return futures, and their whenComplete callbacks are
 * sent back through the scheduler adapter to run for the player, who must still be online before
 * anything is sent. Help has two pages, and a clickable bar under each page re-runs the help
 * subcommand with the neighbouring page number.
 */
package dev.lanvedor.playerreport.command;

import dev.lanvedor.playerreport.PlayerReport;
import dev.lanvedor.playerreport.gui.ReportsGui;
import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.service.DiscordWebhookService;
import dev.lanvedor.playerreport.service.NotificationService;
import dev.lanvedor.playerreport.service.RewardService;
import dev.lanvedor.playerreport.storage.ReportStorage;
import dev.lanvedor.playerreport.util.Permissions;
import dev.lanvedor.playerreport.util.PlayerLookup;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

import java.util.Arrays;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /reports command and subcommands.
 *
 * Subcommands:
 *   /reports              — open the reports GUI
 *   /reports on           — enable in-game notifications
 *   /reports off          — disable in-game notifications
 *   /reports claim        — claim any stored rewards
 *   /reports search <type> <value> — filtered report list
 *   /reports sethandler <id> <player|none> — set or clear the handler
 *   /reports clear        — delete all reports
 *   /reports reload       — reload config + language
 *   /reports help         — show this help
 */
public final class ReportsCommand implements CommandExecutor {

    /**
     * Each check passes a primary node and a legacy node to Permissions.has. For clear and
     * sethandler the same constant is passed as both, so those two have no separate legacy
     * spelling.
     */
    private static final String PERM_ADMIN            = "playerreport.admin";
    private static final String PERM_RELOAD           = "playerreport.reload";
    private static final String PERM_NOTIFY_TOGGLE    = "playerreport.admin.notify.toggle";
    private static final String PERM_SET_HANDLER      = "playerreport.admin.handler.set";
    private static final String PERM_CLEAR            = "playerreport.admin.clear";
    private static final String PERM_CLAIM            = "playerreport.claim";

    private final PlayerReport plugin;
    private final Messages msg;
    private final ReportsGui gui;
    private final NotificationService notificationService;
    private final ReportStorage storage;
    private final DiscordWebhookService discord;
    private final RewardService rewardService;
    private final SchedulerAdapter scheduler;

    public ReportsCommand(PlayerReport plugin, Messages msg, ReportsGui gui,
                          NotificationService notificationService,
                          ReportStorage storage,
                          DiscordWebhookService discord,
                          RewardService rewardService) {
        this.plugin = plugin;
        this.msg = msg;
        this.gui = gui;
        this.notificationService = notificationService;
        this.storage = storage;
        this.discord = discord;
        this.rewardService = rewardService;
        // The scheduler is built here from the plugin rather than passed in. Every async callback
        // below uses it to get back onto the player before touching the player or the GUI.
        this.scheduler = new SchedulerAdapter(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even for non-players means Bukkit never falls back to printing the
        // command's usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(msg.get("only-in-game"));
            return true;
        }

        // /reports claim — no admin perm needed
        if (args.length >= 1 && args[0].equalsIgnoreCase("claim")) {
            // This runs before the admin gate, so a player with only the claim permission can use
            // this one subcommand.
            if (!hasPermission(p, PERM_CLAIM, "PlayerReport.claim")) {
                p.sendMessage(msg.get("no-permission"));
                return true;
            }
            rewardService.claimAsync(p);
            return true;
        }

        // Everything past this point needs admin. Subcommands with their own node (clear, reload,
        // on/off, sethandler) need that node as well as admin.
        if (!hasPermission(p, PERM_ADMIN, "PlayerReport.admin")) {
            p.sendMessage(msg.get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            // Clearing the search first means a bare /reports always opens the unfiltered list,
            // even after an earlier search.
            gui.clearSearch(p);
            gui.openList(p, true);
            return true;
        }

        // The switch cases are all lowercase, so "HELP", "Help" and "help" all match.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "help" -> {
                int helpPage = 1;
                if (args.length >= 2) {
                    // A non-numeric page is ignored and page 1 is kept. Out-of-range numbers are
                    // clamped later in sendHelp, so "help 9" shows page 2.
                    try { helpPage = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
                }
                sendHelp(p, label, helpPage);
                return true;
            }
            case "clear" -> {
                if (!hasPermission(p, PERM_CLEAR, PERM_CLEAR)) {
                    p.sendMessage(msg.get("no-permission"));
                    return true;
                }
                // The delete mode comes from the GUI's config reading, and storage applies it to
                // every report.
                ReportStorage.DeleteMode mode = gui.getDeleteModeFromConfig();
                // The cleared count from the future goes into {amount}. On success the list is
                // reopened so the admin sees the emptied result.
                storage.clearAllReportsAsync(mode).whenComplete((cleared, ex) -> scheduler.runForEntity(p, () -> {
                    // The player may have logged out while storage was working. In that case the
                    // callback does nothing, not even log a failure.
                    if (!p.isOnline()) return;
                    if (ex != null) {
                        p.sendMessage(msg.get("reports-clear-failed"));
                        plugin.getLogger().severe("Could not clear reports: " + ex.getMessage());
                        return;
                    }
                    p.sendMessage(msg.get("reports-cleared").replace("{amount}", String.valueOf(cleared)));
                    gui.openList(p, true);
                }));
                return true;
            }
            case "search" -> {
                // Both a type and a value are required, so "search user" alone only prints usage.
                if (args.length < 3) {
                    p.sendMessage(msg.get("reports-search-usage"));
                    return true;
                }
                String type = args[1].toLowerCase();
                switch (type) {
                    case "user" -> {
                        String name = args[2];
                        // A report matches when its reporter or its target equals the name,
                        // ignoring case. Null fields never match. Only args[2] is used, so words
                        // after the name are ignored.
                        gui.openSearchList(p, r ->
                                (r.reporter() != null && r.reporter().equalsIgnoreCase(name)) ||
                                        (r.target() != null && r.target().equalsIgnoreCase(name)),
                            msg.render(msg.getRaw("gui.reports.list.search.user").replace("{value}", name)));
                        return true;
                    }
                    case "id" -> {
                        String id = args[2];
                        // A missing ID only adds a warning. The filtered list still opens, in this
                        // case with no entries, because the predicate needs an exact,
                        // case-sensitive ID match.
                        boolean exists = storage.hasReport(id);
                        if (!exists) {
                            p.sendMessage(msg.get("report-not-found").replace("{id}", id));
                        }
                        gui.openSearchList(p, r -> id.equals(r.id()),
                            msg.render(msg.getRaw("gui.reports.list.search.id").replace("{value}", id)));
                        return true;
                    }
                    case "reason" -> {
                        // The reason takes every remaining argument, unlike the other search
                        // types. For example, "search reason fly hack" gives the query "fly hack".
                        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                        // Catches a query that trims to nothing, so an empty substring cannot
                        // match every report.
                        if (reason.isBlank()) {
                            p.sendMessage(msg.get("reports-search-usage"));
                            return true;
                        }
                        // The query is lowercased once, outside the predicate, instead of once per
                        // report checked.
                        String q = reason.toLowerCase();
                        gui.openSearchList(p, r -> r.reason() != null && r.reason().toLowerCase().contains(q),
                            msg.render(msg.getRaw("gui.reports.list.search.reason").replace("{value}", reason)));
                        return true;
                    }
                    case "handler" -> {
                        String name = args[2];
                        // When the name resolves to a known player, that player's UUID gives a
                        // second way to match.
                        PlayerLookup.ResolvedPlayer known = resolveKnownPlayer(name);
                        // An empty UUID turns off the UUID branch below, so unresolved names match
                        // only on the stored handler name.
                        String uuid = known != null ? known.uuid() : "";
                        gui.openSearchList(p, r ->
                                (r.handler() != null && r.handler().equalsIgnoreCase(name)) ||
                                        (!uuid.isBlank() && r.handlerUuid() != null && r.handlerUuid().equalsIgnoreCase(uuid)),
                            msg.render(msg.getRaw("gui.reports.list.search.handler").replace("{value}", name)));
                        return true;
                    }
                    default -> {
                        p.sendMessage(msg.get("reports-search-usage"));
                        return true;
                    }
                }
            }

            case "reload" -> {
                if (!hasPermission(p, PERM_RELOAD, "PlayerReport.reload")) {
                    p.sendMessage(msg.get("no-permission"));
                    return true;
                }
                // The start time is taken before the async call, so the logged duration covers the
                // whole reload, including the hop back to the player.
                long startNs = System.nanoTime();
                // The try only catches exceptions thrown while starting the reload. Failures
                // inside the future reach the whenComplete callback as ex instead.
                try {
                    plugin.reloadPluginConfigsAsync().whenComplete((ignored, ex) -> scheduler.runForEntity(p, () -> {
                        if (!p.isOnline()) return;
                        // Integer division truncates. For example, 45,800,000 ns becomes 45 ms.
                        long tookMs = (System.nanoTime() - startNs) / 1_000_000L;
                        if (ex != null) {
                            p.sendMessage(msg.get("reload-failed"));
                            plugin.getLogger().warning("PlayerReport reload FAILED after " + tookMs + " ms: " + ex.getMessage());
                            return;
                        }
                        p.sendMessage(msg.get("reload-success"));
                        plugin.getLogger().info("PlayerReport reload successful in " + tookMs + " ms.");
                    }));
                } catch (Exception ex) {
                    p.sendMessage(msg.get("reload-failed"));
                    plugin.getLogger().warning("PlayerReport reload FAILED immediately: " + ex.getMessage());
                }
                return true;
            }

            case "on", "off" -> {
                // The config switch is checked before the permission, so when it is off, even
                // permitted players get the toggle-disabled message. A missing key counts as
                // enabled.
                boolean toggleEnabled = plugin.getConfig()
                    .getBoolean("notifications.toggleCommand.enabled", true);

                if (!toggleEnabled) {
                    p.sendMessage(msg.get("reports-toggle-disabled"));
                    return true;
                }

                if (!hasPermission(p, PERM_NOTIFY_TOGGLE, "PlayerReport.notify.toggle")) {
                    p.sendMessage(msg.get("no-permission"));
                    return true;
                }

                // Only "on" and "off" reach this case, so anything other than "on" means disable.
                boolean enable = sub.equals("on");
                // The preference is stored by UUID, so it follows the player across name changes.
                notificationService.setEnabled(p.getUniqueId(), enable);
                p.sendMessage(enable ? msg.get("reports-notify-on") : msg.get("reports-notify-off"));
                return true;
            }

            case "sethandler" -> {
                if (!hasPermission(p, PERM_SET_HANDLER, PERM_SET_HANDLER)) {
                    p.sendMessage(msg.get("no-permission"));
                    return true;
                }
                // Needs both the report ID and either a player name or a clear keyword.
                if (args.length < 3) {
                    p.sendMessage(msg.get("usage-sethandler"));
                    return true;
                }

                String reportId = args[1];
                String handlerName = args[2];

                // "none" or "clear", in any case, clears the handler. Because of this, a player
                // with either name cannot be set as handler by name.
                if (handlerName.equalsIgnoreCase("none") || handlerName.equalsIgnoreCase("clear")) {
                    storage.clearHandlerAsync(reportId).whenComplete((ok, ex) -> scheduler.runForEntity(p, () -> {
                        if (!p.isOnline()) return;
                        // A thrown exception and a false or null result get the same not-found
                        // message. The exception itself is not logged.
                        if (ex != null || !Boolean.TRUE.equals(ok)) {
                            p.sendMessage(msg.get("report-not-found").replace("{id}", reportId));
                            return;
                        }
                        p.sendMessage(msg.get("handler-cleared").replace("{id}", reportId));
                        // The report is read again after the change so the webhook gets its
                        // current state, with an empty new handler and the acting admin's name. If
                        // the lookup finds nothing, no webhook is sent.
                        storage.getReportById(reportId).ifPresent(updated -> discord.onHandlerChanged(updated, "", p.getName()));
                    }));
                    return true;
                }

                PlayerLookup.ResolvedPlayer known = resolveKnownPlayer(handlerName);
                // The resolved name is used when it is non-blank, so the stored spelling comes
                // from the lookup. Otherwise the name is stored exactly as typed.
                String resolvedName = (known != null && known.name() != null && !known.name().isBlank()) ? known.name() : handlerName;
                // An unknown player gives an empty UUID, so the handler is saved by name only. A
                // later handler search can then match it only by name.
                String resolvedUuid = known != null ? known.uuid() : "";
                storage.setHandlerAsync(reportId, resolvedName, resolvedUuid).whenComplete((ok, ex) -> scheduler.runForEntity(p, () -> {
                    if (!p.isOnline()) return;
                    if (ex != null || !Boolean.TRUE.equals(ok)) {
                        p.sendMessage(msg.get("report-not-found").replace("{id}", reportId));
                        return;
                    }
                    p.sendMessage(msg.get("handler-set")
                        .replace("{id}", reportId)
                        .replace("{handler}", resolvedName));
                    // The message and the webhook both use resolvedName, so they agree with what
                    // was stored.
                    storage.getReportById(reportId).ifPresent(updated -> discord.onHandlerChanged(updated, resolvedName, p.getName()));
                }));
                return true;
            }

            default -> {
                // Any unrecognised subcommand shows help page 1 instead of an error.
                sendHelp(p, label, 1);
            }
        }
        return true;
    }

    // ── Help ─────────────────────────────────────────────────────────────────

    private void sendHelp(Player player, String label) {
        sendHelp(player, label, 1);
    }

    private void sendHelp(Player player, String label, int page) {
        // The label is the alias the player typed, so help lines and nav-bar click commands repeat
        // that alias. A null or blank label falls back to "reports".
        String cmd = (label != null && !label.isBlank()) ? label : "reports";
        int totalPages = 2;
        // Clamps the page to 1..2. For example, 0 or -4 become 1 and 7 becomes 2, so the else
        // branch below always means page 2.
        page = Math.max(1, Math.min(page, totalPages));

        // Header
        player.sendMessage(msg.render(" &8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(msg.render("  &#5BC8F5✦ &f&lPlayerReport &r&#F5A623Help  &8│  &#7F8C8DPage " + page + " of " + totalPages));
        player.sendMessage(msg.render(" &8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
        player.sendMessage(msg.render(""));

        // Both pages share the header, the trailing blank line, the navigation bar and the footer.
        // Only this block changes between them.
        if (page == 1) {
            // Page 1 — General + Search
            player.sendMessage(msg.render("  &#F5A623❖ &f&lGeneral"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " &8─ &#7F8C8DOpen the Reports GUI"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " help &8─ &#7F8C8DShow this help"));
            player.sendMessage(msg.render(""));

            player.sendMessage(msg.render("  &#F5A623❖ &f&lSearch"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " search user &f<name>   &8─ &#7F8C8DSearch by player"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " search id &f<id>       &8─ &#7F8C8DSearch by report ID"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " search reason &f<text> &8─ &#7F8C8DSearch by reason"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " search handler &f<name>&8─ &#7F8C8DSearch by handler"));
        } else {
            // Page 2 — Admin + Rewards
            player.sendMessage(msg.render("  &#FF6B6B❖ &f&lAdmin"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " on&8/&r&#5BC8F5off &8─ &#7F8C8DToggle notifications"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " sethandler &f<id> <player|none> &8─ &#7F8C8DSet or clear handler"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " clear &8─ &#7F8C8DDelete all reports"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " reload &8─ &#7F8C8DReload config & lang"));
            player.sendMessage(msg.render(""));

            player.sendMessage(msg.render("  &#57F287❖ &f&lRewards"));
            player.sendMessage(msg.render("  &8▸ &#5BC8F5/" + cmd + " claim &8─ &#7F8C8DClaim stored rewards"));
        }

        player.sendMessage(msg.render(""));

        // Navigation bar
        sendNavBar(player, cmd, page, totalPages);

        // Footer
        player.sendMessage(msg.render(" &8\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"));
    }

    /**
     * Builds one chat line out of component pieces. Prev and Next are clickable only when that
     * page exists; otherwise they are plain grey text with no click or hover event. Clicking runs
     * "/<cmd> help N", which goes back through onCommand and needs the admin permission.
     */
    private void sendNavBar(Player player, String cmd, int page, int totalPages) {
        TextComponent line = new TextComponent();
        line.addExtra(new TextComponent(msg.render("  &8────")));

        // Prev button
        if (page > 1) {
            TextComponent prev = new TextComponent(msg.render(" &#57F287[&l◀&r&#57F287 Prev]"));
            // For example, on page 2 with the alias "reports", Prev runs "/reports help 1".
            prev.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + cmd + " help " + (page - 1)));
            prev.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(msg.render("&#57F287Go to page " + (page - 1))).create()));
            line.addExtra(prev);
        } else {
            line.addExtra(new TextComponent(msg.render(" &8[◀ Prev]")));
        }

        line.addExtra(new TextComponent(msg.render(" &8│ &#7F8C8D" + page + " / " + totalPages + " &8│")));

        // Next button
        if (page < totalPages) {
            TextComponent next = new TextComponent(msg.render(" &#5BC8F5[Next &l▶&r&#5BC8F5]"));
            // On page 1 of 2, Next runs "/<cmd> help 2". On the last page this branch is skipped.
            next.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/" + cmd + " help " + (page + 1)));
            next.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(msg.render("&#5BC8F5Go to page " + (page + 1))).create()));
            line.addExtra(next);
        } else {
            line.addExtra(new TextComponent(msg.render(" &8[Next ▶]")));
        }

        line.addExtra(new TextComponent(msg.render(" &8────")));
        // The line is sent through spigot() because the plain sendMessage only takes text, which
        // would drop the click and hover events.
        player.spigot().sendMessage(line);
    }

    /**
     * Passes both the current node and its older spelling, so either name for the same right can
     * be checked.
     */
    private boolean hasPermission(Player player, String primary, String legacy) {
        return Permissions.has(player, primary, legacy);
    }

    /**
     * Resolves through the plugin and report storage. Callers treat a null result as an unknown
     * player and fall back to the raw name and an empty UUID.
     */
    private PlayerLookup.ResolvedPlayer resolveKnownPlayer(String rawName) {
        return PlayerLookup.resolveKnownPlayer(plugin, storage, rawName);
    }
}
