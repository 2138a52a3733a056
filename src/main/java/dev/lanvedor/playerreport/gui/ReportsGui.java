/*
 * Builds and opens the chest menus used to browse player reports: a paged list, a delete
 * confirmation, a details view and a status picker. Each admin's list settings (filter, sort,
 * page, the handler-only toggle, plus an optional search predicate and label) are kept in
 * concurrent maps keyed by UUID. openList reads them, narrows the stored reports by search
 * predicate, then by handler, then by status filter, then sorts and slices out one page. Clickable
 * items record an action string, and usually a report id, in their persistent data under the two
 * keys this class exposes. Every inventory gets a ReportsHolder naming its view, which is how
 * isOurInventory recognises these menus.
 */
package dev.lanvedor.playerreport.gui;

import dev.lanvedor.playerreport.lang.Messages;
import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.storage.ReportStorage;
import dev.lanvedor.playerreport.util.SchedulerAdapter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stateless about inventories themselves: each open* call builds a fresh inventory, and only the
 * per-player maps survive between calls.
 */
public final class ReportsGui {

    /**
     * Stored in each ReportsHolder so a click on an inventory can be matched to the menu that
     * produced it.
     */
    public enum ViewType { LIST, CONFIRM, DETAILS, STATUS_SELECT }

    private final JavaPlugin plugin;
    private final ReportStorage reportStorage;
    private final Messages msg;
    private final SchedulerAdapter scheduler;

    /**
     * Both keys are namespaced by the plugin ("report_id" and "action"). Every clickable item gets
     * an action value, while items tied to one report also carry that report's id.
     */
    private final NamespacedKey reportIdKey;
    private final NamespacedKey actionKey;

    /**
     * Absent entries are not stored defaults: getFilter and getSort read the config default on
     * every lookup, and getPage falls back to 1.
     */
    private final Map<UUID, ReportsFilter> playerFilter = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> playerPage = new ConcurrentHashMap<>();
    private final Map<UUID, SortMode> playerSort = new ConcurrentHashMap<>();

    /**
     * The handler toggle defaults to false. The base predicate and label are set together by
     * openSearchList and cleared together by clearSearch, and the predicate runs before the
     * handler and status filters.
     */
    private final Map<UUID, Boolean> playerOnlyMyHandler = new ConcurrentHashMap<>();
    private final Map<UUID, Predicate<ReportEntry>> playerBasePredicate = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerSearchLabel = new ConcurrentHashMap<>();

    /**
     * The two status-first modes are offered by cycleSort and honoured by buildComparator only
     * while the filter is OPEN; under other filters they fall back to id order.
     */
    public enum SortMode {
        NEWEST, OLDEST, STATUS_OPEN_FIRST, STATUS_IN_PROGRESS_FIRST;

        /**
         * True for the two modes that order purely by numeric report id.
         */
        public boolean isTimeSort() {
            return this == NEWEST || this == OLDEST;
        }
    }

    /**
     * The scheduler adapter is created here from the plugin rather than passed in; the getters
     * below hand it and the keys to other code.
     */
    public ReportsGui(JavaPlugin plugin, ReportStorage reportStorage, Messages messages) {
        this.plugin = plugin;
        this.reportStorage = reportStorage;
        this.msg = messages;
        this.scheduler = new SchedulerAdapter(plugin);
        this.reportIdKey = new NamespacedKey(plugin, "report_id");
        this.actionKey = new NamespacedKey(plugin, "action");
    }

    public JavaPlugin getPlugin() { return plugin; }
    public SchedulerAdapter getSchedulerAdapter() { return scheduler; }
    public NamespacedKey getReportIdKey() { return reportIdKey; }
    public NamespacedKey getActionKey() { return actionKey; }

    /**
     * The config default is returned without being stored, so a changed default applies to any
     * player who has never picked a filter.
     */
    public ReportsFilter getFilter(Player p) {
        return playerFilter.getOrDefault(p.getUniqueId(), getDefaultFilterFromConfig());
    }

    /**
     * Going back to page 1 keeps the admin from landing on a page number that only existed under
     * the previous filter.
     */
    public void setFilter(Player p, ReportsFilter f) {
        playerFilter.put(p.getUniqueId(), f);
        setPage(p, 1);
    }

    public void cycleFilter(Player p) { setFilter(p, getFilter(p).next()); }

    /**
     * Pages are 1-based. setPage clamps only the lower bound, so prevPage on page 1 stays at 1;
     * the upper bound is enforced later by openList against the real page count.
     */
    public int getPage(Player p) { return playerPage.getOrDefault(p.getUniqueId(), 1); }
    public void setPage(Player p, int page) { playerPage.put(p.getUniqueId(), Math.max(1, page)); }
    public void nextPage(Player p) { setPage(p, getPage(p) + 1); }
    public void prevPage(Player p) { setPage(p, getPage(p) - 1); }

    public SortMode getSort(Player p) {
        return playerSort.getOrDefault(p.getUniqueId(), getDefaultSortFromConfig());
    }

    public void setSort(Player p, SortMode mode) {
        playerSort.put(p.getUniqueId(), mode);
        setPage(p, 1);
    }

    /**
     * Under OPEN the cycle runs NEWEST, OLDEST, STATUS_OPEN_FIRST, STATUS_IN_PROGRESS_FIRST and
     * wraps: index 3 gives (3+1)%4 = 0, back to NEWEST. Under other filters it alternates between
     * the two time modes.
     */
    public void cycleSort(Player p) {
        ReportsFilter filter = getFilter(p);
        SortMode current = getSort(p);
        List<SortMode> allowed = (filter == ReportsFilter.OPEN)
                ? List.of(SortMode.NEWEST, SortMode.OLDEST, SortMode.STATUS_OPEN_FIRST, SortMode.STATUS_IN_PROGRESS_FIRST)
                : List.of(SortMode.NEWEST, SortMode.OLDEST);

        // A mode not in the allowed list, such as STATUS_OPEN_FIRST after switching to CLOSED, is
        // treated as index 0, so the next mode is (0+1)%2 = 1, OLDEST.
        int idx = allowed.indexOf(current);
        if (idx < 0) idx = 0;
        setSort(p, allowed.get((idx + 1) % allowed.size()));
    }

    /**
     * Drops every per-player entry from all six maps, so the next open starts from config defaults
     * with no search and the toggle off. A null UUID is ignored.
     */
    public void clearPlayerState(UUID playerUuid) {
        if (playerUuid == null) return;
        playerFilter.remove(playerUuid);
        playerPage.remove(playerUuid);
        playerSort.remove(playerUuid);
        playerOnlyMyHandler.remove(playerUuid);
        playerBasePredicate.remove(playerUuid);
        playerSearchLabel.remove(playerUuid);
    }

    public void openList(Player admin) { openList(admin, false); }

    /**
     * With resetToDefaults the config defaults are written explicitly and the page set to 1. The
     * search predicate and the handler toggle are left as they are.
     */
    public void openList(Player admin, boolean resetToDefaults) {
        if (resetToDefaults) {
            playerFilter.put(admin.getUniqueId(), getDefaultFilterFromConfig());
            playerSort.put(admin.getUniqueId(), getDefaultSortFromConfig());
            playerPage.put(admin.getUniqueId(), 1);
        }

        ReportsFilter filter = getFilter(admin);
        SortMode sortMode = getSort(admin);

        List<ReportEntry> reports = reportStorage.getReports();

        // The search predicate is applied first, so filter, sort and paging only ever see reports
        // that matched the search.
        Predicate<ReportEntry> base = playerBasePredicate.get(admin.getUniqueId());
        if (base != null) {
            reports = reports.stream().filter(base).toList();
        }

        // A report counts as the admin's own if its handler UUID matches the admin's UUID string,
        // or its handler name matches the admin's name, both compared ignoring case. Null or blank
        // handler fields never match.
        if (isOnlyMyHandler(admin)) {
            String myUuid = admin.getUniqueId().toString();
            String myName = admin.getName();
            reports = reports.stream()
                    .filter(r ->
                            (r.handlerUuid() != null && !r.handlerUuid().isBlank() && r.handlerUuid().equalsIgnoreCase(myUuid))
                                    || (r.handler() != null && !r.handler().isBlank() && r.handler().equalsIgnoreCase(myName))
                    )
                    .toList();
        }

        // Stream.toList yields an unmodifiable list, so the result is copied into an ArrayList
        // before sorting in place.
        List<ReportEntry> filtered = new ArrayList<>(applyFilter(reports, filter));
        filtered.sort(buildComparator(filter, sortMode));

        // When the menu has at least 18 slots the bottom row is kept for controls. A 54-slot menu
        // therefore shows 45 reports per page, while a 9-slot menu uses all 9 slots for reports
        // and shows no controls.
        int guiSize = normalizeInvSize(plugin.getConfig().getInt("GUI.Size", 54));
        int reportSlots = (guiSize >= 18) ? guiSize - 9 : guiSize;

        // The page count is never below 1, even with no reports. For example, 46 reports at 45 per
        // page gives ceil(46/45) = 2 pages. The stored page is clamped to this count and written
        // back, so next and prev start from a valid page.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / reportSlots));
        int page = Math.min(getPage(admin), totalPages);
        setPage(admin, page);

        // The list title uses %name% placeholders, while the other menus' titles use {name}
        // placeholders.
        String rawTitle = msg.getRaw("gui.reports.list.title")
                .replace("%filter%", localizeFilter(filter))
                .replace("%sort%", localizeSort(sortMode))
                .replace("%page%", String.valueOf(page))
                .replace("%pages%", String.valueOf(totalPages));

        // A non-blank search label replaces %search% if the template contains it. Otherwise it is
        // appended in brackets using & colour codes. With no search, the placeholder is simply
        // removed.
        String search = playerSearchLabel.getOrDefault(admin.getUniqueId(), "");
        if (search != null && !search.isBlank()) {
            if (rawTitle.contains("%search%")) rawTitle = rawTitle.replace("%search%", search);
            else rawTitle = rawTitle + " &8[&7" + search + "&8]";
        } else {
            rawTitle = rawTitle.replace("%search%", "");
        }

        // The holder records the filter and paging that were actually shown, after the page was
        // clamped.
        Inventory inv = Bukkit.createInventory(
                new ReportsHolder(ViewType.LIST, filter, page, totalPages),
                guiSize,
                msg.render(rawTitle)
        );

        decorateControls(admin, inv, guiSize, filter, sortMode, page, totalPages);

        // Page 2 with 45 slots covers indices 45 up to min(90, size). Items fill slots from 0
        // upward, and end - start never exceeds reportSlots, so reports cannot spill into the
        // control row.
        int start = (page - 1) * reportSlots;
        int end = Math.min(start + reportSlots, filtered.size());

        int slot = 0;
        for (int i = start; i < end; i++) {
            inv.setItem(slot++, createReportItem(filtered.get(i)));
        }

        admin.openInventory(inv);
    }

    /**
     * A single-row menu: confirm in slot 2, info in slot 4, cancel in slot 6. A null target name
     * becomes an empty string in both the title and the info item.
     */
    public void openConfirm(Player admin, String reportId, String targetName) {
        Inventory inv = Bukkit.createInventory(
                new ReportsHolder(ViewType.CONFIRM, null, 1, 1),
                9,
                msg.render(
                        msg.getRaw("gui.reports.confirm-delete.title")
                                .replace("{id}", reportId)
                                .replace("{target}", targetName == null ? "" : targetName)
                )
        );

        ItemStack green = new ItemStack(Material.GREEN_WOOL);
        ItemMeta gm = green.getItemMeta();
        gm.setDisplayName(msg.getPlain("gui.reports.confirm-delete.confirm.name"));
        // Both buttons carry the report id, so whichever one is clicked identifies the report
        // without any extra state.
        gm.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "confirm_delete");
        gm.getPersistentDataContainer().set(reportIdKey, PersistentDataType.STRING, reportId);
        green.setItemMeta(gm);

        ItemStack red = new ItemStack(Material.RED_WOOL);
        ItemMeta rm = red.getItemMeta();
        rm.setDisplayName(msg.getPlain("gui.reports.confirm-delete.cancel.name"));
        rm.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "cancel_delete");
        rm.getPersistentDataContainer().set(reportIdKey, PersistentDataType.STRING, reportId);
        red.setItemMeta(rm);

        ItemStack info = new ItemStack(Material.PAPER);
        ItemMeta im = info.getItemMeta();
        // Unlike the two buttons, the info name is built from a raw template and rendered after
        // substitution.
        im.setDisplayName(
                msg.render(
                        msg.getRaw("gui.reports.confirm-delete.info.name")
                                .replace("{target}", targetName == null ? "" : targetName)
                )
        );
        info.setItemMeta(im);

        inv.setItem(2, green);
        inv.setItem(4, info);
        inv.setItem(6, red);

        admin.openInventory(inv);
    }

    /**
     * The report is looked up again in storage. If it no longer exists, the admin gets a message
     * and no menu opens.
     */
    public void openDetails(Player admin, String reportId) {
        ReportEntry report = reportStorage.getReportById(reportId).orElse(null);
        if (report == null) {
            admin.sendMessage(msg.get("report-not-found-generic"));
            return;
        }

        Inventory inv = Bukkit.createInventory(
                new ReportsHolder(ViewType.DETAILS, null, 1, 1),
                36,
                msg.render(msg.getRaw("gui.reports.details.title").replace("{id}", report.id()))
        );

        // The whole 36-slot menu is filled with panes first, and the action items below then
        // overwrite slots 10, 11, 13, 15, 16 and 31.
        ItemStack filler = filler(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        // The "current" items show where the online player is right now, while the "snapshot"
        // items show the location stored with the report. Each falls back to the not-available
        // text.
        inv.setItem(10, createActionItem(
                Material.ENDER_PEARL,
                msg.getPlain("gui.reports.details.teleport-reporter-current.name"),
                List.of(
                        locationLine(getCurrentLocationString(report.reporterUuid(), report.reporter())),
                        msg.getPlain("gui.reports.details.teleport-click")
                ),
                "tp_reporter_current",
                reportId
        ));

        inv.setItem(11, createActionItem(
                Material.COMPASS,
                msg.getPlain("gui.reports.details.teleport-reporter-snapshot.name"),
                List.of(
                        locationLine(getSnapshotLocationString(report.reporterLocation())),
                        msg.getPlain("gui.reports.details.teleport-click")
                ),
                "tp_reporter_snapshot",
                reportId
        ));

        inv.setItem(15, createActionItem(
                Material.ENDER_EYE,
                msg.getPlain("gui.reports.details.teleport-target-current.name"),
                List.of(
                        locationLine(getCurrentLocationString(report.targetUuid(), report.target())),
                        msg.getPlain("gui.reports.details.teleport-click")
                ),
                "tp_target_current",
                reportId
        ));

        inv.setItem(16, createActionItem(
                Material.MAP,
                msg.getPlain("gui.reports.details.teleport-target-snapshot.name"),
                List.of(
                        locationLine(getSnapshotLocationString(report.targetLocation())),
                        msg.getPlain("gui.reports.details.teleport-click")
                ),
                "tp_target_snapshot",
                reportId
        ));

        // formatCreated returns an empty string for a missing or unparseable timestamp, and the
        // dash is shown in that case. A blank or null handler is shown as a dash as well.
        inv.setItem(13, createActionItem(
                Material.WRITABLE_BOOK,
                msg.getPlain("gui.reports.details.status.name"),
                List.of(
                        msg.render(
                                msg.getRaw("gui.reports.details.status.lore-created")
                                        .replace("{created}", formatCreated(report.timestamp()).isBlank() ? "—" : formatCreated(report.timestamp()))
                        ),
                        msg.render(
                                msg.getRaw("gui.reports.details.status.lore-current")
                                        .replace("{status}", localizeStatus(report.status()))
                        ),
                        msg.render(
                                msg.getRaw("gui.reports.details.status.lore-handler")
                                        .replace("{handler}", (report.handler() == null || report.handler().isBlank()) ? "—" : report.handler())
                        ),
                        msg.getPlain("gui.reports.details.status.lore-click")
                ),
                "open_status_select",
                reportId
        ));

        // The back button also carries the report id, so every item in this menu has both keys
        // set.
        inv.setItem(31, createActionItem(
                Material.BARRIER,
                msg.getPlain("gui.reports.shared.back.name"),
                List.of(msg.getPlain("gui.reports.details.back.lore")),
                "back_to_reports",
                reportId
        ));

        admin.openInventory(inv);
    }

    /**
     * The same lookup and missing-report message as openDetails. Here the three wool buttons each
     * carry a distinct status action, and the barrier returns to the details view.
     */
    public void openStatusSelect(Player admin, String reportId) {
        ReportEntry report = reportStorage.getReportById(reportId).orElse(null);
        if (report == null) {
            admin.sendMessage(msg.get("report-not-found-generic"));
            return;
        }

        Inventory inv = Bukkit.createInventory(
                new ReportsHolder(ViewType.STATUS_SELECT, null, 1, 1),
                36,
                msg.render(msg.getRaw("gui.reports.status-select.title").replace("{id}", reportId))
        );

        ItemStack filler = filler(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, filler);

        inv.setItem(11, createActionItem(
                Material.GREEN_WOOL,
                msg.getPlain("gui.reports.status-select.open.name"),
                List.of(
                        msg.getPlain("gui.reports.status-select.open.lore-1"),
                        msg.getPlain("gui.reports.status-select.open.lore-2")
                ),
                "status_set_open",
                reportId
        ));

        inv.setItem(13, createActionItem(
                Material.YELLOW_WOOL,
                msg.getPlain("gui.reports.status-select.in-progress.name"),
                List.of(msg.getPlain("gui.reports.status-select.in-progress.lore-1")),
                "status_set_in_progress",
                reportId
        ));

        inv.setItem(15, createActionItem(
                Material.RED_WOOL,
                msg.getPlain("gui.reports.status-select.closed.name"),
                List.of(msg.getPlain("gui.reports.status-select.closed.lore-1")),
                "status_set_closed",
                reportId
        ));

        inv.setItem(31, createActionItem(
                Material.BARRIER,
                msg.getPlain("gui.reports.shared.back.name"),
                List.of(msg.getPlain("gui.reports.status-select.back.lore")),
                "status_back_details",
                reportId
        ));

        admin.openInventory(inv);
    }

    /**
     * Only forgets the search. Nothing is reopened and the page is not reset.
     */
    public void clearSearch(Player admin) {
        playerBasePredicate.remove(admin.getUniqueId());
        playerSearchLabel.remove(admin.getUniqueId());
    }

    /**
     * A null label is stored as empty, which openList treats as no search. Filter, sort and page
     * are reset to their defaults so the results start from page 1; the handler toggle is kept.
     */
    public void openSearchList(Player admin, Predicate<ReportEntry> predicate, String label) {
        playerBasePredicate.put(admin.getUniqueId(), predicate);
        playerSearchLabel.put(admin.getUniqueId(), label == null ? "" : label);

        playerFilter.put(admin.getUniqueId(), getDefaultFilterFromConfig());
        playerSort.put(admin.getUniqueId(), getDefaultSortFromConfig());
        playerPage.put(admin.getUniqueId(), 1);

        openList(admin, false);
    }

    public boolean isOnlyMyHandler(Player p) {
        return playerOnlyMyHandler.getOrDefault(p.getUniqueId(), false);
    }

    /**
     * Flipping the toggle changes how many reports match, so the page goes back to 1.
     */
    public void toggleOnlyMyHandler(Player p) {
        playerOnlyMyHandler.put(p.getUniqueId(), !isOnlyMyHandler(p));
        setPage(p, 1);
    }

    /**
     * All four views use ReportsHolder, so this check accepts any of them without telling them
     * apart; the holder's type() does that.
     */
    public boolean isOurInventory(InventoryHolder holder) {
        return holder instanceof ReportsHolder;
    }

    /**
     * Lists smaller than 18 slots get no control row. Otherwise the bottom row is filled with
     * panes, and each configured control slot is clamped into that row. With 54 slots the row
     * starts at 45, and the defaults are sort 47, prev 48, filter 49 and next 50. A configured
     * slot of 10 would become 45.
     */
    private void decorateControls(Player admin, Inventory inv, int guiSize, ReportsFilter filter, SortMode sort, int page, int totalPages) {
        if (guiSize < 18) return;

        int bottomRowStart = guiSize - 9;
        ItemStack filler = filler(Material.GRAY_STAINED_GLASS_PANE);

        for (int s = bottomRowStart; s < guiSize; s++) inv.setItem(s, filler);

        int filterSlot = clamp(plugin.getConfig().getInt("GUI.Filter-Item.Slot", bottomRowStart + 4), bottomRowStart, guiSize - 1);
        inv.setItem(filterSlot, createFilterItem(filter));

        int sortSlot = clamp(plugin.getConfig().getInt("GUI.Sort-Item.Slot", bottomRowStart + 2), bottomRowStart, guiSize - 1);
        inv.setItem(sortSlot, createSortItem(filter, sort));

        int prevSlot = clamp(plugin.getConfig().getInt("GUI.Navigation.Prev.Slot", bottomRowStart + 3), bottomRowStart, guiSize - 1);
        // Navigation arrows appear only when there is a page in that direction; otherwise the slot
        // keeps a pane.
        inv.setItem(prevSlot, page > 1 ? createNavItem(false) : filler);

        int nextSlot = clamp(plugin.getConfig().getInt("GUI.Navigation.Next.Slot", bottomRowStart + 5), bottomRowStart, guiSize - 1);
        inv.setItem(nextSlot, page < totalPages ? createNavItem(true) : filler);

        // The handler toggle is placed last, always in the final slot, so it overwrites any other
        // control configured there.
        inv.setItem(guiSize - 1, createOnlyMyHandlerItem(admin));
    }

    /**
     * The on/off text goes into both the name and every lore line through the {state} placeholder.
     */
    private ItemStack createOnlyMyHandlerItem(Player admin) {
        Material mat = parseMaterial(plugin.getConfig().getString("GUI.My-Handler-Only.Material", "NAME_TAG"), Material.NAME_TAG);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        boolean on = isOnlyMyHandler(admin);
        String state = on ? msg.getPlain("gui.reports.shared.state-on") : msg.getPlain("gui.reports.shared.state-off");

        meta.setDisplayName(msg.render(msg.getRaw("gui.reports.list.only-my-handler.name").replace("{state}", state)));

        List<String> lore = new ArrayList<>();
        for (String line : msg.getRawList("gui.reports.list.only-my-handler.lore")) {
            lore.add(msg.render(line.replace("{state}", state)));
        }
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "toggle_my_handler");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The material is configured per filter, for example under GUI.Filter-Item.OPEN.Material, and
     * falls back to HOPPER. Name and lore come from message keys chosen by filterKey.
     */
    private ItemStack createFilterItem(ReportsFilter filter) {
        Material mat = parseMaterial(
                plugin.getConfig().getString("GUI.Filter-Item." + filter.name() + ".Material", "HOPPER"),
                Material.HOPPER
        );

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(msg.getPlain("gui.reports.list.filter." + filterKey(filter) + ".name"));

        List<String> lore = localizedList("gui.reports.list.filter." + filterKey(filter) + ".lore");
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "cycle_filter");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Each lore line can mention both the current sort and the current filter.
     */
    private ItemStack createSortItem(ReportsFilter filter, SortMode sortMode) {
        Material mat = parseMaterial(plugin.getConfig().getString("GUI.Sort-Item.Material", "COMPARATOR"), Material.COMPARATOR);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(msg.render(
                msg.getRaw("gui.reports.list.sort.name")
                        .replace("{sort}", localizeSort(sortMode))
        ));

        List<String> lore = new ArrayList<>();
        for (String line : msg.getRawList("gui.reports.list.sort.lore")) {
            lore.add(
                    msg.render(
                            line.replace("{sort}", localizeSort(sortMode))
                                    .replace("{filter}", localizeFilter(filter))
                    )
            );
        }
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "cycle_sort");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * One builder serves both arrows. The flag selects the config path, the message keys and the
     * page_next or page_prev action.
     */
    private ItemStack createNavItem(boolean next) {
        Material mat = parseMaterial(
                plugin.getConfig().getString(next ? "GUI.Navigation.Next.Material" : "GUI.Navigation.Prev.Material", "ARROW"),
                Material.ARROW
        );
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(msg.getPlain(next ? "gui.reports.list.navigation.next.name" : "gui.reports.list.navigation.prev.name"));
        meta.setLore(localizedList(next ? "gui.reports.list.navigation.next.lore" : "gui.reports.list.navigation.prev.lore"));

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, next ? "page_next" : "page_prev");
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Name and lore are set exactly as given, so callers must pass text that is already rendered.
     * Both the action and the report id are stored.
     */
    private ItemStack createActionItem(Material mat, String name, List<String> lore, String action, String reportId) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        meta.setDisplayName(name);
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        meta.getPersistentDataContainer().set(reportIdKey, PersistentDataType.STRING, reportId);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Entry templates mix the %name% placeholders handled by applyPlaceholders with
     * {status_display}, which is replaced afterwards by the localised status. No viewer is passed,
     * so %viewer% is not substituted here.
     */
    private ItemStack createReportItem(ReportEntry r) {
        Material mat = parseMaterial(plugin.getConfig().getString("GUI.Default-Item.Material", "PAPER"), Material.PAPER);

        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();

        String name = applyPlaceholders(msg.getRaw("gui.reports.list.entry.name"), r, null)
                .replace("{status_display}", localizeStatus(r.status()));
        meta.setDisplayName(msg.render(name));

        List<String> lore = new ArrayList<>();
        for (String line : msg.getRawList("gui.reports.list.entry.lore")) {
            lore.add(msg.render(applyPlaceholders(line, r, null)
                    .replace("{status_display}", localizeStatus(r.status()))));
        }
        meta.setLore(lore);

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "report_item");
        meta.getPersistentDataContainer().set(reportIdKey, PersistentDataType.STRING, r.id());

        it.setItemMeta(meta);
        return it;
    }

    /**
     * A null template yields an empty string, and null report fields become empty. %status% gets
     * the raw enum name, unlike {status_display}. A blank handler becomes a dash, and %viewer% is
     * replaced only when a viewer is given.
     */
    public String applyPlaceholders(String s, ReportEntry r, Player viewer) {
        if (s == null) return "";
        String out = s;

        out = out.replace("%id%", safe(r.id()));
        out = out.replace("%reporter%", safe(r.reporter()));
        out = out.replace("%reported%", safe(r.target()));
        out = out.replace("%reason%", safe(r.reason()));
        out = out.replace("%status%", (r.status() == null ? "" : r.status().name()));

        out = out.replace("%handler%", (r.handler() == null || r.handler().isBlank()) ? "—" : r.handler());
        out = out.replace("%created%", formatCreated(r.timestamp()));

        if (viewer != null) out = out.replace("%viewer%", viewer.getName());

        return out;
    }

    /**
     * A null or blank location is replaced by the localised not-available text before rendering.
     */
    private String locationLine(String loc) {
        return msg.render(
                msg.getRaw("gui.reports.shared.location")
                        .replace("{location}", (loc == null || loc.isBlank()) ? msg.getPlain("gui.reports.shared.not-available") : loc)
        );
    }

    /**
     * Storage turns the saved text back into a Location. A null result or a missing world gives an
     * empty string, which locationLine shows as not available.
     */
    private String getSnapshotLocationString(String serialized) {
        Location loc = reportStorage.deserializeLocation(serialized);
        if (loc == null || loc.getWorld() == null) return "";
        return loc.getWorld().getName() + " " + formatXYZ(loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Tries the UUID first and then the exact name. A malformed UUID makes UUID.fromString throw,
     * which is swallowed, so the name lookup still runs. Returns an empty string if the player is
     * not online.
     */
    private String getCurrentLocationString(String uuidRaw, String fallbackName) {
        Player online = null;

        try {
            if (uuidRaw != null && !uuidRaw.isBlank()) {
                online = Bukkit.getPlayer(UUID.fromString(uuidRaw));
            }
        } catch (Exception ignored) {}

        if (online == null && fallbackName != null && !fallbackName.isBlank()) {
            online = Bukkit.getPlayerExact(fallbackName);
        }

        if (online == null) return "";

        Location loc = online.getLocation();
        if (loc.getWorld() == null) return "";
        return loc.getWorld().getName() + " " + formatXYZ(loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Locale.ROOT keeps the decimal point a dot on every server locale. For example, (100.0, 64.0,
     * -3.5) becomes "100.0 64.0 -3.5".
     */
    private String formatXYZ(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }

    /**
     * Expects an ISO-8601 instant as accepted by Instant.parse. Anything else gives an empty
     * string, which callers show as a dash or blank.
     */
    private String formatCreated(String rawInstant) {
        if (rawInstant == null || rawInstant.isBlank()) return "";
        final Instant instant;
        try {
            instant = Instant.parse(rawInstant);
        } catch (Exception ignored) {
            return "";
        }

        // An invalid zone id in the config falls back to the built-in default zone instead of
        // failing the whole menu.
        ZoneId zone;
        try {
            zone = ZoneId.of(plugin.getConfig().getString("timestamps.timezone", "Europe/Berlin"));
        } catch (Exception ignored) {
            zone = ZoneId.of("Europe/Berlin");
        }

        String datePattern = plugin.getConfig().getString("timestamps.dateFormat", "dd.MM.yyyy");
        String timePattern = plugin.getConfig().getString("timestamps.timeFormat", "HH:mm:ss");
        String displayPattern = plugin.getConfig().getString("timestamps.displayFormat", "{date} {time}");

        // An invalid date or time pattern falls back to its default pattern on its own, so one bad
        // pattern does not affect the other.
        DateTimeFormatter df;
        try { df = DateTimeFormatter.ofPattern(datePattern); }
        catch (Exception ignored) { df = DateTimeFormatter.ofPattern("dd.MM.yyyy"); }

        DateTimeFormatter tf;
        try { tf = DateTimeFormatter.ofPattern(timePattern); }
        catch (Exception ignored) { tf = DateTimeFormatter.ofPattern("HH:mm:ss"); }

        ZonedDateTime zdt = instant.atZone(zone);
        // The display template decides the order and separators; for example "{time}, {date}" puts
        // the time first.
        return displayPattern.replace("{date}", df.format(zdt)).replace("{time}", tf.format(zdt));
    }

    /**
     * Time order is taken from the numeric report id, not from the timestamp. Ids that don't parse
     * count as 0, so they sort last under NEWEST and first under OLDEST.
     */
    private Comparator<ReportEntry> buildComparator(ReportsFilter filter, SortMode sortMode) {
        Comparator<ReportEntry> byIdNewest = Comparator.comparingLong((ReportEntry r) -> parseLongSafe(r.id())).reversed();
        Comparator<ReportEntry> byIdOldest = Comparator.comparingLong(r -> parseLongSafe(r.id()));
        Comparator<ReportEntry> timeComparator = (sortMode == SortMode.OLDEST) ? byIdOldest : byIdNewest;

        if (filter != ReportsFilter.OPEN) return timeComparator;
        // Status ordering is used only when both the filter is OPEN and a status mode is chosen;
        // every other combination gets the id order.
        if (sortMode != SortMode.STATUS_OPEN_FIRST && sortMode != SortMode.STATUS_IN_PROGRESS_FIRST) return timeComparator;

        // Reports with rank 0 come first. Ties are always broken newest id first, even though
        // OLDEST is not among the status modes.
        boolean openFirst = (sortMode == SortMode.STATUS_OPEN_FIRST);
        return Comparator
                .comparingInt((ReportEntry r) -> statusRank(r.status(), openFirst))
                .thenComparing(byIdNewest);
    }

    /**
     * A null status ranks 0, so it sorts with the preferred group. With openFirst, OPEN ranks 0
     * and IN_PROGRESS ranks 1. Without it, the ranks are swapped.
     */
    private int statusRank(ReportStatus status, boolean openFirst) {
        if (status == null) return 0;
        if (openFirst) return (status == ReportStatus.OPEN ? 0 : 1);
        return (status == ReportStatus.IN_PROGRESS ? 0 : 1);
    }

    /**
     * Null or non-numeric input gives 0 instead of an exception, which keeps the comparator total.
     */
    private long parseLongSafe(String raw) {
        try { return Long.parseLong(raw); } catch (Exception ignored) { return 0L; }
    }

    /**
     * The size is clamped to 9..54 and rounded down to a whole row, since chest inventories need a
     * multiple of 9. For example, 40 becomes 36, 5 becomes 9 and 100 becomes 54.
     */
    private int normalizeInvSize(int size) {
        if (size < 9) size = 9;
        if (size > 54) size = 54;
        size = (size / 9) * 9;
        if (size == 0) size = 54;
        return size;
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Matching ignores case and surrounding spaces. Unknown names, and materials for which isItem
     * is false, return the fallback, so an ItemStack can always be built.
     */
    private Material parseMaterial(String raw, Material fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            Material m = Material.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return m.isItem() ? m : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The pane gets a name from the messages so it doesn't show the material's default name on
     * hover.
     */
    private ItemStack filler(Material material) {
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        meta.setDisplayName(msg.getPlain("gui.shared.filler-name"));
        filler.setItemMeta(meta);
        return filler;
    }

    private String safe(String s) { return s == null ? "" : s; }

    /**
     * OPEN and CLOSED defer to ReportStatus helpers, so which statuses they include is decided
     * there. DELETED requires an exact match. The returned list is unmodifiable.
     */
    private List<ReportEntry> applyFilter(List<ReportEntry> reports, ReportsFilter filter) {
        return reports.stream()
                .filter(r -> {
                    ReportStatus s = r.status();
                    return switch (filter) {
                        case OPEN -> ReportStatus.isOpenView(s);
                        case CLOSED -> ReportStatus.isClosedView(s);
                        case DELETED -> (s == ReportStatus.DELETED);
                    };
                })
                .toList();
    }

    /**
     * Renders each raw line. A key with no lines yields an empty lore list.
     */
    private List<String> localizedList(String key) {
        List<String> out = new ArrayList<>();
        for (String line : msg.getRawList(key)) out.add(msg.render(line));
        return out;
    }

    private String localizeFilter(ReportsFilter filter) {
        return msg.getPlain("gui.reports.shared.filter." + filterKey(filter));
    }

    /**
     * These lowercase segments build both the shared filter label key and the filter item's name
     * and lore keys.
     */
    private String filterKey(ReportsFilter filter) {
        return switch (filter) {
            case OPEN -> "open";
            case CLOSED -> "closed";
            case DELETED -> "deleted";
        };
    }

    private String localizeSort(SortMode sortMode) {
        return switch (sortMode) {
            case NEWEST -> msg.getPlain("gui.reports.shared.sort.newest");
            case OLDEST -> msg.getPlain("gui.reports.shared.sort.oldest");
            case STATUS_OPEN_FIRST -> msg.getPlain("gui.reports.shared.sort.status-open-first");
            case STATUS_IN_PROGRESS_FIRST -> msg.getPlain("gui.reports.shared.sort.status-in-progress-first");
        };
    }

    /**
     * A null status gives an empty string. Any status without its own key falls back to the enum
     * name.
     */
    private String localizeStatus(ReportStatus status) {
        if (status == null) return "";
        return switch (status) {
            case OPEN -> msg.getPlain("gui.reports.shared.status.open");
            case IN_PROGRESS -> msg.getPlain("gui.reports.shared.status.in-progress");
            case CLOSED -> msg.getPlain("gui.reports.shared.status.closed");
            case DELETED -> msg.getPlain("gui.reports.shared.status.deleted");
            default -> status.name();
        };
    }

    /**
     * The default is read from the lowercase gui section, a separate config path from the GUI.*
     * keys used for layout. An unknown value falls back to OPEN.
     */
    private ReportsFilter getDefaultFilterFromConfig() {
        String raw = plugin.getConfig().getString("gui.defaultFilter", "OPEN");
        try { return ReportsFilter.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return ReportsFilter.OPEN; }
    }

    /**
     * The same lookup as the filter default, falling back to NEWEST for an unknown value.
     */
    private SortMode getDefaultSortFromConfig() {
        String raw = plugin.getConfig().getString("gui.defaultSort", "NEWEST");
        try { return SortMode.valueOf(raw.toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return SortMode.NEWEST; }
    }

    /**
     * A holder that only carries metadata about the view. getInventory returns null because the
     * holder keeps no reference to the inventory it belongs to; readers should use the accessors
     * instead.
     */
    public static final class ReportsHolder implements InventoryHolder {
        private final ViewType type;
        /**
         * Null for the confirm, details and status views. Those views also record page and
         * totalPages as 1.
         */
        private final ReportsFilter filter;
        private final int page;
        private final int totalPages;

        public ReportsHolder(ViewType type, ReportsFilter filter, int page, int totalPages) {
            this.type = type;
            this.filter = filter;
            this.page = page;
            this.totalPages = totalPages;
        }

        public ViewType type() { return type; }
        public ReportsFilter filter() { return filter; }
        public int page() { return page; }
        public int totalPages() { return totalPages; }

        @Override
        public Inventory getInventory() { return null; }
    }

    /**
     * Only "PURGE", in any case, selects PURGE. Any other value, including a typo, selects TAG.
     */
    public ReportStorage.DeleteMode getDeleteModeFromConfig() {
        String raw = plugin.getConfig().getString("delete.mode", "TAG");
        return "PURGE".equalsIgnoreCase(raw)
                ? ReportStorage.DeleteMode.PURGE
                : ReportStorage.DeleteMode.TAG;
    }

}
