/*
 * Each test starts a fresh server in its own temporary folder through TestServer and drives it
 * with scripted console lines: joins, commands, inventory clicks and restarts. It waits for
 * printed chat or inventory lines and then checks reports.yml read back from disk. The hook after
 * each test shuts the server down and fails on any printed ERROR or missing lang key, so every
 * test must assign s before anything else can throw.
 */
package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /report, the reason picker with its confirm prompt, and the staff notice (jobs 2, 3 and 10). */
class ReportingTest {
    @TempDir
    Path dir;
    private TestServer s;

    @AfterEach
    void stop() {
        s.closeCleanly();
    }

    /**
     * Reloads the file on every call, so each assertion sees what the plugin has written by then.
     */
    private YamlConfiguration reports() {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder, "reports.yml"));
    }

    @Test
    void reportIsSavedStaffAreToldAndTheListShowsIt() throws Exception {
        s = new TestServer(dir, Map.of());
        // Admin joins as op, which is why the staff notice reaches Admin; the first saved report
        // gets id 1, hence the reports.1 keys below.
        s.run("join Admin op", "join Steve", "join Alex", "Steve /report Alex hacking");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        s.await("[Admin] [PlayerReport] Steve reported Alex: hacking");
        assertEquals("Alex", reports().getString("reports.1.target"));
        assertEquals("OPEN", reports().getString("reports.1.status"));

        s.run("Admin /reports");
        // await returns the whole printed inventory text, so contains can check that slot 0 holds
        // report #1 with its reporter and reason in the lore.
        assertTrue(s.await("[Admin] opened inventory \"Reports: open (1/1)").contains("slot 0: PAPER x1 \"#1 Alex\" | Reporter: Steve | Reason: hacking"));
    }

    @Test
    void pickedReasonIsConfirmedOrGoesBackToThePicker() throws Exception {
        // Predefined mode with the reason GUI on makes /report with only a target open the picker
        // inventory instead of answering with usage.
        s = new TestServer(dir, Map.of("reporting.reasonMode", "PREDEFINED", "reporting.reasonGui.enabled", true));
        s.run("join Steve", "join Alex", "Steve /report Alex");
        assertTrue(s.await("[Steve] opened inventory \"Report Alex: pick a reason\"").contains("slot 1: PAPER x1 \"Spamming\""));
        s.run("click Steve 1");
        s.await("[Steve] opened inventory \"Report Alex for Spamming?\"");
        // Slot 15 of the confirm prompt goes back to the picker, so the picker title is now
        // expected a second time.
        s.run("click Steve 15");
        s.await("[Steve] opened inventory \"Report Alex: pick a reason\"", 2);
        // Slot 2 picks Griefing and slot 11 confirms it, so exactly one report is stored; the
        // earlier Spamming pick left no report 2.
        s.run("click Steve 2", "click Steve 11");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        assertEquals("Griefing", reports().getString("reports.1.reason"));
        assertNull(reports().getString("reports.2.reason"));
    }

    @Test
    void staffNoticeFollowsOnAndOffAcrossARestart() throws Exception {
        s = new TestServer(dir, Map.of());
        // Admin turns the notice off before the restart, and no notice may appear for report two
        // after it, so the setting has to outlive the restart.
        s.run("join Admin op", "join Steve", "join Alex", "Admin /reports off", "Steve /report Alex one");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        // restart shuts the server down and starts a new one on the same folder, so every player
        // has to join again.
        s.restart();
        s.run("join Admin op", "join Steve", "join Alex", "Steve /report Alex two");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        assertEquals(0, s.count("[Admin] [PlayerReport] Steve reported"));

        s.run("Admin /reports on", "Steve /report Alex three");
        s.await("[Admin] [PlayerReport] Steve reported Alex: three");
    }

    @Test
    void checksAnswerInOrderAndStoreNothing() throws Exception {
        s = new TestServer(dir, Map.of());
        s.run("join Steve", "join Alex", "join Mod playerreport.immune", "join Nobody -playerreport.report",
                "console /report Alex x", "Nobody /report Alex x", "Steve /report", "Steve /report Ghost",
                "Steve /report Ghost cheating", "Steve /report STEVE cheating", "Steve /report Mod cheating");
        // skip(2) drops the first two [PlayerReport] lines, printed before any command, leaving
        // only the seven answers in the order the commands were sent.
        List<String> answers = s.printed().stream().filter(l -> l.contains("[PlayerReport]")).skip(2).toList();
        // One answer per input line: console sender, missing permission, no target, no reason,
        // unknown name, self report typed in another case, and an immune target.
        assertEquals(List.of(
                "[Console] [PlayerReport] Only players can use this command.",
                "[Nobody] [PlayerReport] You do not have permission to do that.",
                "[Steve] [PlayerReport] Usage: /report <player> <reason>",
                "[Steve] [PlayerReport] Please give a reason: /report <player> <reason>",
                "[Steve] [PlayerReport] No player named Ghost is known.",
                "[Steve] [PlayerReport] You cannot report yourself.",
                "[Steve] [PlayerReport] Mod cannot be reported."), answers);
        // No reports section at all means none of the refused commands stored anything.
        assertNull(reports().getConfigurationSection("reports"));
    }

    @Test
    void knownOfflineTargetCanBeReportedUnlessOnlineIsRequired() throws Exception {
        s = new TestServer(dir, Map.of());
        // Alex has quit and the name is typed in lower case, yet the stored target keeps the
        // joined spelling Alex.
        s.run("join Admin op", "join Steve", "join Alex", "quit Alex", "Steve /report alex griefing");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        assertEquals("Alex", reports().getString("reports.1.target"));

        File config = new File(s.dataFolder, "config.yml");
        // Rewrites the flag in the text of the written config.yml, which relies on the file
        // holding exactly that line; the reload then applies it without a restart.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("requireOnlineTarget: false", "requireOnlineTarget: true"));
        s.run("Admin /reports reload");
        s.await("[Admin] [PlayerReport] Configuration and messages reloaded.");
        s.run("Steve /report Alex again");
        s.await("[Steve] [PlayerReport] Alex must be online to be reported.");
    }

    @Test
    void playerWhoJoinedBeforeARestartIsReportedOfflineAfterIt() throws Exception {
        s = new TestServer(dir, Map.of());
        s.run("join Alex");
        // Alex joined only before the restart, so afterwards Alex is known only from that earlier
        // session and must still resolve to the spelling Alex.
        s.restart();
        s.run("join Steve", "Steve /report alex griefing");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        assertEquals("Alex", reports().getString("reports.1.target"));
    }

    @Test
    void cooldownsRoundUpAndBypassSkipsThem() throws Exception {
        // TestServer sets the reporter cooldown to 0, so this map raises it to 10 seconds and adds
        // a 30-second cooldown per target.
        s = new TestServer(dir, Map.of("reporting.cooldownSeconds", 10, "reporting.targetCooldownSeconds", 30));
        s.run("join Cara", "join Dan", "join Eve", "join Fay playerreport.bypass.cooldown", "Cara /report Eve x");
        s.await("[Cara] [PlayerReport] Your report was saved.");
        s.run("Cara /report Dan y", "Dan /report Eve z", "Fay /report Eve w");
        // Both answers come just after the first report and show the full 10s and 30s, so the
        // remaining time is rounded up, not down to 9 or 29.
        s.await("[Cara] [PlayerReport] Please wait 10s before your next report.");
        s.await("[Dan] [PlayerReport] Eve was reported just now; please wait 30s.");
        // Fay holds the bypass permission, so Eve's target cooldown, which stopped Dan, does not
        // stop her.
        s.await("[Fay] [PlayerReport] Your report was saved.");
    }

    @Test
    void predefinedReasonsMatchTrimmedAndIgnoringCase() throws Exception {
        // The listed reason has spaces around it; "kill AURA" matches it only after trimming and
        // ignoring case, while "flying" matches nothing.
        s = new TestServer(dir, Map.of("reporting.reasonMode", "PREDEFINED", "reporting.predefinedReasons", List.of(" Kill Aura ", "Spam")));
        s.run("join Gus", "join Hal", "Gus /report Hal flying", "Gus /report Hal kill AURA");
        s.await("[Gus] [PlayerReport] That reason is not in the list of reasons.");
        s.await("[Gus] [PlayerReport] Your report was saved.");
        // The stored reason is the text the player typed, not the listed spelling.
        assertEquals("kill AURA", reports().getString("reports.1.reason"));
    }

    @Test
    void openReportLimitCountsOnlyOpenReports() throws Exception {
        // With a limit of 2, the third report is refused until one of the two leaves the open
        // status.
        s = new TestServer(dir, Map.of("reporting.maxOpenReportsPerReporter", 2));
        s.run("join Admin op", "join Ida", "join Jon", "Ida /report Jon a", "Ida /report Jon b");
        s.await("[Ida] [PlayerReport] Your report was saved.", 2);
        s.run("Ida /report Jon c");
        s.await("[Ida] [PlayerReport] You already have 2 open reports.");

        // Middle click on slot 0 moves the newest report, #2, from open to in progress; the next
        // middle click closes it, leaving only #1 in the open list.
        s.run("Admin /reports", "click Admin 0 middle");
        s.await("Status: In progress");
        s.run("click Admin 0 middle");
        s.await("\"Reports: open (1/1) \" (54 slots)\n  slot 0: PAPER x1 \"#1 Jon\"");
        // With one open report left, Ida is under the limit again, so the saved line is now
        // awaited a third time.
        s.run("Ida /report Jon d");
        s.await("[Ida] [PlayerReport] Your report was saved.", 3);
    }
}
