/*
 * Runs the plugin with rewards on, closes reports through the staff GUI, and checks three things:
 * pending_rewards.yml, the rewardGranted flag in reports.yml, and the chat, command and item lines
 * when the reporter claims or joins. start can write a rewards.yml before the server boots, so the
 * plugin reads that file instead of its shipped one. pendingOf and granted read the files back
 * from disk after each step.
 */
package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rewards on close, the reward prompt, /reports claim and the join notice (jobs 11 and 12). */
class RewardsTest {
    @TempDir
    Path dir;
    private TestServer s;

    @AfterEach
    void stop() {
        s.closeCleanly();
    }

    /** Admin, Steve and Alex online, Steve's reports of Alex, rewards enabled; rewards.yml as given (null: the shipped one). */
    private void start(boolean simple, String rewardsYml, String... reasons) throws Exception {
        // The file has to exist before TestServer starts, and the data folder may not exist yet,
        // hence createDirectories.
        if (rewardsYml != null) {
            Files.createDirectories(dir.resolve("plugins/PlayerReport"));
            Files.writeString(dir.resolve("plugins/PlayerReport/rewards.yml"), rewardsYml);
        }
        s = new TestServer(dir, new HashMap<>(Map.of("rewards.enabled", true, "rewards.simpleReportHandling", simple)));
        s.run("join Admin op", "join Steve", "join Alex");
        for (String reason : reasons) s.run("Steve /report Alex " + reason);
        // Waits for one saved line per reason, so reports 1, 2 and so on all exist before the test
        // acts.
        s.await("[Steve] [PlayerReport] Your report was saved.", reasons.length);
    }

    private int pendingOf(String name) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(s.dataFolder, "pending_rewards.yml"));
        // Pending rewards sit under the reporter's UUID, found through the server's cache of known
        // names; there is one key per stored reward, and a missing section counts as zero.
        ConfigurationSection sec = yml.getConfigurationSection("pending." + s.server.getOfflinePlayerIfCached(name).getUniqueId());
        return sec == null ? 0 : sec.getKeys(false).size();
    }

    private boolean granted(String id) {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder, "reports.yml")).getBoolean("reports." + id + ".rewardGranted", false);
    }

    /**
     * The two middle clicks on slot 0 take the newest report from open to in progress and then to
     * closed, the close that hands out rewards.
     */
    private void closeFirstListed() {
        s.run("Admin /reports", "click Admin 0 middle");
        s.await("Status: In progress");
        s.run("click Admin 0 middle");
    }

    @Test
    void closingGrantsOnceAndClaimGivesCommandsAndItems() throws Exception {
        // With simple handling, closing stores rewards without a prompt; the shipped rewards.yml
        // gives two, a console command and a diamond, as the claim lines below show.
        start(true, null, "fly");
        closeFirstListed();
        s.await("[Steve] [PlayerReport] You have 2 reward(s) waiting: /reports claim");
        assertEquals(2, pendingOf("Steve"));
        assertTrue(granted("1"));

        // reopened and closed again: granted at most once
        s.run("Admin /reports search id 1", "click Admin 49", "click Admin 0", "click Admin 13", "click Admin 11");
        s.await("\"Reports: closed (1/1) id 1\"", 2);
        s.run("Admin /reports", "click Admin 0 middle");
        s.await("Status: In progress", 2);
        s.run("click Admin 0 middle");
        s.await("\"Reports: open (1/1) \"", 6);
        // Still two after the second close, so rewardGranted stops a repeat grant.
        assertEquals(2, pendingOf("Steve"));

        s.run("Steve /reports claim");
        s.await("[Steve] [PlayerReport] You claimed 2 reward(s).");
        s.await("[Server] CONSOLE issued server command: /say Thank you Steve for your report!");
        s.await("[Steve] received DIAMOND x1");
        assertEquals(0, pendingOf("Steve"));
        // The first claim cleared the pending section, so a second claim finds nothing.
        s.run("Steve /reports claim");
        s.await("[Steve] [PlayerReport] You have no rewards to claim.");
    }

    @Test
    void rewardPromptGrantsOnYesAndSkipsOnNo() throws Exception {
        start(false, null, "a", "b");
        // Without simple handling, choosing closed (15) in the status picker opens a reward
        // prompt; newest first puts #2 at slot 0 here, and #1 on the second pass once #2 is
        // closed.
        s.run("Admin /reports", "click Admin 0", "click Admin 13", "click Admin 15");
        s.await("[Admin] opened inventory \"Reward Steve for #2?\"");
        // Slot 15 of the prompt answers no: nothing is granted and the details of #2 open again.
        s.run("click Admin 15");
        s.await("[Admin] [PlayerReport] No rewards were given.");
        s.await("[Admin] opened inventory \"Report #2\"", 2);
        assertFalse(granted("2"));

        s.run("Admin /reports", "click Admin 0", "click Admin 13", "click Admin 15");
        s.await("[Admin] opened inventory \"Reward Steve for #1?\"");
        // Slot 11 answers yes, storing the two shipped rewards for Steve.
        s.run("click Admin 11");
        s.await("[Admin] [PlayerReport] The reporter's rewards were stored.");
        s.await("[Admin] opened inventory \"Report #1\"", 2);
        assertTrue(granted("1"));
        assertEquals(2, pendingOf("Steve"));
    }

    @Test
    void joiningReporterIsToldAndAnItemThatDoesNotFitIsDropped() throws Exception {
        // A single item reward of 2400 emeralds; Steve quits before the close, so he only hears of
        // it when he joins.
        start(true, "successful:\n  lots:\n    type: ITEM\n    material: EMERALD\n    amount: 2400\n", "a");
        s.run("quit Steve");
        closeFirstListed();
        s.await("\"Reports: open (1/1) \"", 2);
        s.run("join Steve");
        s.await("[Steve] [PlayerReport] You have 1 reward(s) waiting: /reports claim");
        s.run("Steve /reports claim");
        s.await("[Steve] received EMERALD x2304");
        // 2304 is 36 stacks of 64, the part that fit in Steve's inventory; the remaining 96 are
        // dropped in the world.
        s.await("[Server] dropped EMERALD x96 at world 0.5 64.0 0.5");
        s.await("[Steve] [PlayerReport] You claimed 1 reward(s).");
    }

    @Test
    void badRewardEntriesAreSkippedAndNoValidEntryGrantsNothing() throws Exception {
        // Four entries, each invalid: a MONEY entry with no other keys, an unknown material, an
        // amount of 0, and a COMMAND entry with no command.
        start(true, "successful:\n  a:\n    type: MONEY\n  b:\n    type: ITEM\n    material: NOPE\n  c:\n    type: ITEM\n    material: DIAMOND\n    amount: 0\n  d:\n    type: COMMAND\n", "a");
        s.await("[PlayerReport] WARN: [Rewards] Skipped invalid reward 'successful.a' in rewards.yml");
        assertEquals(4, s.count("[Rewards] Skipped invalid reward"));
        closeFirstListed();
        // With no valid entry nothing is stored and the report keeps rewardGranted false.
        s.await("[PlayerReport] WARN: [Rewards] Not stored: no valid rewards parsed (check rewards.yml)");
        assertFalse(granted("1"));
        assertEquals(0, pendingOf("Steve"));
    }

    @Test
    void rewardsTakenForAPlayerWhoLeftArePutBack() throws Exception {
        start(true, null, "a");
        closeFirstListed();
        s.await("[Steve] [PlayerReport] You have 2 reward(s) waiting");
        Player steve = s.server.getPlayerExact("Steve");
        // The claim and the quit run in one synchronous server task, so Steve is gone before
        // anything can be handed over, and the taken rewards must go back to pending.
        s.server.callSync(() -> {
            Bukkit.dispatchCommand(steve, "reports claim");
            s.server.quit(steve);
        });
        // After the wait, rejoining shows the same two rewards again, and no diamond was ever
        // received.
        s.run("wait 300", "join Steve");
        s.await("[Steve] [PlayerReport] You have 2 reward(s) waiting", 2);
        assertEquals(0, s.count("received DIAMOND"));
    }

    @Test
    void claimWithRewardsDisabledSaysSo() throws Exception {
        s = new TestServer(dir, Map.of());
        s.run("join Steve", "Steve /reports claim");
        s.await("[Steve] [PlayerReport] Rewards are disabled.");
    }
}
