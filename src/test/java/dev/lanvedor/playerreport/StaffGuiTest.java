/*
 * Each test boots a server in its temporary folder and has Steve file reports against Alex. It
 * then drives the admin through the /reports inventories by clicking slot numbers. show returns
 * the next inventory the admin is shown, as printed text, which the assertions search for titles,
 * slot items and lore. State is checked in reports.yml read back from disk, and the hook after
 * each test fails on any ERROR or missing lang key.
 */
package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /reports GUI and sub-commands (jobs 4 to 10). */
class StaffGuiTest {
    /**
     * Start of every list inventory line for Admin; the filter, page and any search follow it.
     */
    private static final String LIST = "[Admin] opened inventory \"Reports: ";

    @TempDir
    Path dir;
    private TestServer s;

    @AfterEach
    void stop() {
        s.closeCleanly();
    }

    /** Admin, Steve and Alex online, and Steve's reports of Alex with the given reasons, ids from 1. */
    private void start(Map<String, Object> config, String... reasons) throws Exception {
        // Raises the per-reporter open limit to 50 so the ten reports in the paging test are all
        // accepted; entries in config are put afterwards and so override it.
        Map<String, Object> c = new HashMap<>(Map.of("reporting.maxOpenReportsPerReporter", 50));
        c.putAll(config);
        s = new TestServer(dir, c);
        s.run("join Admin op", "join Steve", "join Alex");
        for (String reason : reasons) s.run("Steve /report Alex " + reason);
        // Waits for every saved line, so ids 1 to n follow the order of the reasons before the
        // test clicks.
        if (reasons.length > 0) s.await("[Steve] [PlayerReport] Your report was saved.", reasons.length);
    }

    private YamlConfiguration reports() {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder, "reports.yml"));
    }

    /** Runs the lines and returns the list, details or prompt the admin is shown after the last one. */
    private String show(String... lines) {
        // All lines but the last run first, and the count of opened inventories is taken just
        // before the last one, so await returns the inventory that line opens rather than an
        // earlier one.
        s.run(java.util.Arrays.copyOf(lines, lines.length - 1));
        int before = (int) s.count("[Admin] opened inventory");
        s.run(lines[lines.length - 1]);
        return s.await("[Admin] opened inventory", before + 1);
    }

    @Test
    void listPagesFiltersAndSorts() throws Exception {
        // With 18 slots, slots 0 to 8 hold reports and the second row holds the controls, so ten
        // reports make two pages: #10 to #2, then #1.
        start(Map.of("GUI.Size", 18), "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10");
        String page1 = show("Admin /reports");
        assertTrue(page1.startsWith(LIST + "open (1/2)"), page1);
        // Newest first: slot 0 is #10 and slot 8, the ninth, is #2.
        assertTrue(page1.contains("slot 0: PAPER x1 \"#10 Alex\"") && page1.contains("slot 8: PAPER x1 \"#2 Alex\""), page1);
        // On page one the previous-page spot (12) is a gray pane and next page (14) is an arrow;
        // page two reverses them.
        assertTrue(page1.contains("slot 12: GRAY_STAINED_GLASS_PANE") && page1.contains("slot 14: ARROW x1 \"Next page\""), page1);

        String page2 = show("click Admin 14");
        assertTrue(page2.startsWith(LIST + "open (2/2)") && page2.contains("slot 0: PAPER x1 \"#1 Alex\""), page2);
        assertTrue(page2.contains("slot 12: ARROW x1 \"Previous page\"") && page2.contains("slot 14: GRAY_STAINED_GLASS_PANE"), page2);
        assertTrue(show("click Admin 12").startsWith(LIST + "open (1/2)"));

        // In this 18-slot layout slot 11 cycles the sort, and oldest first puts #1 at slot 0.
        String oldest = show("click Admin 11");
        assertTrue(oldest.contains("\"Sort: oldest first\"") && oldest.contains("slot 0: PAPER x1 \"#1 Alex\""), oldest);

        // Slot 13 cycles the status filter open, closed, deleted and back to open; nothing is
        // closed yet, so the closed list holds no paper.
        String closed = show("click Admin 13");
        assertTrue(closed.startsWith(LIST + "closed (1/1)") && !closed.contains("PAPER"), closed);
        assertTrue(show("click Admin 13").startsWith(LIST + "deleted (1/1)"));
        assertTrue(show("click Admin 13").startsWith(LIST + "open (1/2)"));
    }

    @Test
    void statusSortsAreOfferedOnlyUnderOpenAndRankInProgressFirst() throws Exception {
        // In the default 54-slot layout the sort button is slot 47, the filter 49 and the
        // only-mine toggle 53.
        start(Map.of(), "a", "b", "c");
        show("Admin /reports");
        // Under newest first slot 1 is #2, and a middle click sets it in progress.
        show("click Admin 1 middle"); // #2 in progress
        assertTrue(show("click Admin 47").contains("\"Sort: oldest first\""));
        assertTrue(show("click Admin 47").contains("\"Sort: open first\""));
        // Under the open filter the sort cycles newest, oldest, open first, in progress first and
        // back; in progress first puts #2 at slot 0, then #3.
        String inProgressFirst = show("click Admin 47");
        assertTrue(inProgressFirst.contains("\"Sort: in progress first\""), inProgressFirst);
        assertTrue(inProgressFirst.contains("slot 0: PAPER x1 \"#2 Alex\"") && inProgressFirst.contains("slot 1: PAPER x1 \"#3 Alex\""), inProgressFirst);
        assertTrue(show("click Admin 47").contains("\"Sort: newest first\""));

        // Under the closed filter only the two date sorts remain, so two clicks lead back to
        // newest first.
        show("click Admin 49"); // closed filter: only newest and oldest
        assertTrue(show("click Admin 47").contains("\"Sort: oldest first\""));
        assertTrue(show("click Admin 47").contains("\"Sort: newest first\""));
    }

    @Test
    void onlyMyHandlerToggleNarrowsTheList() throws Exception {
        start(Map.of(), "a", "b");
        show("Admin /reports");
        // Slot 1 is #1 here; setting it in progress claims it for Admin.
        show("click Admin 1 middle"); // #1 in progress, claimed by Admin
        // Slot 53 toggles only-mine: when it is on only #1 stays, and a second click brings #2
        // back.
        String mine = show("click Admin 53");
        assertTrue(mine.contains("\"Only mine: on\"") && mine.contains("\"#1 Alex\"") && !mine.contains("\"#2 Alex\""), mine);
        assertTrue(show("click Admin 53").contains("\"#2 Alex\""));
    }

    @Test
    void detailsTeleportToCurrentAndSnapshotPlaces() throws Exception {
        start(Map.of(), "fly");
        // Steve moves after his report and Alex quits, so Steve's current place differs from the
        // one saved with the report, and Alex has no current place.
        s.run("move Steve nether 1 2 3", "quit Alex");
        String details = show("Admin /reports", "click Admin 0");
        assertTrue(details.contains("\"Report #1\"") && details.contains("Location: nether 1.0 2.0 3.0"), details);
        assertTrue(details.contains("slot 15: ENDER_EYE x1 \"Reported player: where they are now\" | Location: not available"), details);

        // Slot 10 goes to where Steve is now, slot 11 to a place saved when the report was made,
        // and slot 15 is refused because Alex is offline.
        s.run("click Admin 10");
        s.await("[Admin] teleported to nether 1.0 2.0 3.0");
        s.run("click Admin 11");
        s.await("[Admin] teleported to world 0.5 64.0 0.5");
        s.run("click Admin 15");
        s.await("[Admin] [PlayerReport] That player is offline.");
        // Slot 13 opens the status picker; its slot 31 goes back to the details, and the details'
        // slot 31 goes back to the list.
        assertTrue(show("click Admin 13").contains("\"Status of report #1\""));
        assertTrue(show("click Admin 31").contains("\"Report #1\""));
        assertTrue(show("click Admin 31").startsWith(LIST + "open"));
    }

    @Test
    void statusChangesClaimAndClearTheHandler() throws Exception {
        start(Map.of(), "a", "b");
        // Slot 1 under newest first is #1, so this opens #1's status picker.
        show("Admin /reports", "click Admin 1", "click Admin 13"); // status picker of #1
        // Slot 13 of the picker sets in progress, which also makes Admin the handler.
        show("click Admin 13");
        assertEquals("Admin", reports().getString("reports.1.handler"));
        assertEquals("IN_PROGRESS", reports().getString("reports.1.status"));

        s.run("Admin /reports sethandler 1 Steve");
        s.await("[Admin] [PlayerReport] Report #1 is now handled by Steve.");
        show("Admin /reports", "click Admin 1", "click Admin 13");
        // Slot 15 of the picker closes the report.
        show("click Admin 15"); // closing keeps the existing handler
        assertEquals("CLOSED", reports().getString("reports.1.status"));
        assertEquals("Steve", reports().getString("reports.1.handler"));

        // With #1 closed, #2 is the only open report at slot 0, and two middle clicks take it from
        // open to in progress to closed, claiming it for Admin on the way.
        show("Admin /reports", "click Admin 0 middle", "click Admin 0 middle"); // #2: open -> in progress -> closed
        // The open list then holds no reports, so slot 45 of the control row is the first slot
        // printed after the title.
        s.await("\"Reports: open (1/1) \" (54 slots)\n  slot 45");
        assertEquals("CLOSED", reports().getString("reports.2.status"));
        assertEquals("Admin", reports().getString("reports.2.handler"));

        show("Admin /reports search id 1", "click Admin 49", "click Admin 0", "click Admin 13");
        // Under search id 1 the closed filter shows only #1, and slot 11 of its picker reopens it,
        // emptying the handler.
        show("click Admin 11"); // reopen clears the handler
        assertEquals("OPEN", reports().getString("reports.1.status"));
        assertEquals("", reports().getString("reports.1.handler"));
    }

    @Test
    void closingWithoutAutoClaimLeavesNoHandler() throws Exception {
        // Both auto-claim flags are off, so the two middle clicks change the status but never set
        // a handler.
        start(Map.of("claims.autoClaimOnInProgress", false, "claims.autoClaimOnClosed", false), "a");
        show("Admin /reports", "click Admin 0 middle");
        show("click Admin 0 middle");
        s.await("slot 45");
        assertEquals("CLOSED", reports().getString("reports.1.status"));
        assertEquals("", reports().getString("reports.1.handler"));
    }

    @Test
    void deleteInTagModeKeepsTheReportUnderDeleted() throws Exception {
        start(Map.of(), "a", "b");
        // A right click on slot 0 (#2) asks to delete it instead of changing its status; slot 6 of
        // the prompt cancels back to the list, and slot 2 confirms.
        assertTrue(show("Admin /reports", "click Admin 0 right").contains("\"Delete report #2?\""));
        assertTrue(show("click Admin 6").contains("\"#2 Alex\""));
        show("click Admin 0 right");
        String after = show("click Admin 2");
        assertFalse(after.contains("\"#2 Alex\""), after);
        // The default tag mode only sets the status to DELETED; two clicks on the filter (closed,
        // then deleted) show the report there, marked Deleted in its lore.
        assertEquals("DELETED", reports().getString("reports.2.status"));
        assertTrue(show("click Admin 49", "click Admin 49").contains("\"#2 Alex\" | Reporter: Steve | Reason: b | Status: Deleted"));
    }

    @Test
    void deleteInPurgeModeRemovesTheReport() throws Exception {
        // In PURGE mode the report's whole section is removed from reports.yml.
        start(Map.of("delete.mode", "PURGE"), "a");
        show("Admin /reports", "click Admin 0 right");
        show("click Admin 2");
        assertNull(reports().getConfigurationSection("reports.1"));
        assertTrue(s.printed().stream().noneMatch(l -> l.contains("Reports: deleted")));
    }

    @Test
    void configuredClickCommandsRunInsteadOfTheDeletePrompt() throws Exception {
        // The RIGHT commands replace the delete prompt: the /CONSOLE: entry runs as console with
        // %id% and %reported% filled in as 1 and Alex, and the plain entry runs as the clicking
        // admin.
        start(Map.of("GUI.Default-Item.Player-Commands.RIGHT", List.of("/CONSOLE: say checked %id% on %reported%", "reports help 2")), "a");
        show("Admin /reports");
        s.run("click Admin 0 right");
        s.await("[Server] CONSOLE issued server command: /say checked 1 on Alex");
        s.await("[Server] Admin issued server command: /reports help 2");
        assertEquals(0, s.count("Delete report"));
        assertEquals("OPEN", reports().getString("reports.1.status"));
    }

    @Test
    void searchNarrowsTheListAndRejectsWrongForms() throws Exception {
        // Steve files #1 "kill aura" and #2 "spam bot" against Alex, Bob files #3 against Steve,
        // and Bob becomes #2's handler.
        start(Map.of(), "kill aura", "spam bot");
        s.run("join Bob", "Bob /report Steve Kill Aura");
        s.await("[Bob] [PlayerReport] Your report was saved.");
        s.run("Admin /reports sethandler 2 Bob");
        s.await("handled by Bob");

        String user = show("Admin /reports search user steve");
        // The search and its value appear in the title; user steve finds #3, where Steve is the
        // target, and #1, where he is the reporter.
        assertTrue(user.startsWith(LIST + "open (1/1) user steve") && user.contains("#3 Steve") && user.contains("#1 Alex"), user);
        String reason = show("Admin /reports search reason AURA");
        // The reason search ignores case and matches part of the text, so AURA finds "kill aura"
        // and "Kill Aura" but not "spam bot".
        assertTrue(reason.contains("#3 Steve") && reason.contains("#1 Alex") && !reason.contains("#2 Alex"), reason);
        String handler = show("Admin /reports search handler bob");
        assertTrue(handler.contains("#2 Alex") && !handler.contains("#1 Alex"), handler);
        String id = show("Admin /reports search id 2");
        assertTrue(id.contains("#2 Alex") && !id.contains("#3 Steve"), id);

        // An unknown id, a search with no value and an unknown field are refused; the last two
        // share one usage line.
        s.run("Admin /reports search id 99", "Admin /reports search reason", "Admin /reports search name Steve");
        s.await("[Admin] [PlayerReport] There is no report with id 99.");
        s.await("[Admin] [PlayerReport] Usage: /reports search <user|id|reason|handler> <value>", 2);
        // A bare /reports after a search shows the plain open list, whose title has no search
        // part.
        assertTrue(show("Admin /reports").startsWith(LIST + "open (1/1) \""), "a bare /reports drops the search");
    }

    @Test
    void setHandlerByNameOrNoneAndUnknownIds() throws Exception {
        start(Map.of(), "a");
        // The name is matched ignoring case and stored as Steve; an unknown id and a missing
        // player each get their own answer.
        s.run("Admin /reports sethandler 1 steve", "Admin /reports sethandler 7 Steve", "Admin /reports sethandler 1");
        s.await("[Admin] [PlayerReport] Report #1 is now handled by Steve.");
        s.await("[Admin] [PlayerReport] There is no report with id 7.");
        s.await("[Admin] [PlayerReport] Usage: /reports sethandler <id> <player|none>");
        assertEquals("Steve", reports().getString("reports.1.handler"));
        s.run("Admin /reports sethandler 1 none");
        s.await("[Admin] [PlayerReport] Report #1 has no handler now.");
        // none leaves an empty handler, the same value a reopen or a close without auto-claim
        // leaves.
        assertEquals("", reports().getString("reports.1.handler"));
    }

    @Test
    void clearReloadAndHelp() throws Exception {
        start(Map.of(), "a", "b");
        // clear marks both reports DELETED under the default tag mode and answers with the count.
        s.run("Admin /reports clear");
        s.await("[Admin] [PlayerReport] 2 reports were deleted.");
        assertEquals("DELETED", reports().getString("reports.2.status"));

        s.run("Admin /reports reload");
        s.await("[Admin] [PlayerReport] Configuration and messages reloaded.");
        s.await("[PlayerReport] PlayerReport reload successful");

        // Help is paged: page one's footer links to page 2 and page two's back to 1, while Steve,
        // without the permission, is refused.
        s.run("Admin /reports help", "Admin /reports help 2", "Steve /reports help");
        s.await("Page 1 of 2");
        s.await("[Admin]   ──── [◀ Prev] │ 1 / 2 │ [Next ▶] ──── {click: /reports help 2}");
        s.await("[Admin]   ▸ /reports claim ─ Claim stored rewards");
        s.await("[Admin]   ──── [◀ Prev] │ 2 / 2 │ [Next ▶] ──── {click: /reports help 1}");
        s.await("[Steve] [PlayerReport] You do not have permission to do that.");
    }
}
