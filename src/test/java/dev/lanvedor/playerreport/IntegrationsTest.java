package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.lanvedor.playerreport.update.SpigotUpdateChecker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.WebStandin;

/** PlaceholderAPI, Discord webhooks and the update check (jobs 13 and 14), through the web stand-in. */
class IntegrationsTest {
    @TempDir
    Path dir;
    private TestServer s;
    private HttpServer web;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() {
        if (web != null) web.stop(0);
        if (s != null) s.closeCleanly();
    }

    private String webUrl(String latestVersion) throws Exception {
        web = WebStandin.start(0, latestVersion, received::add);
        return "http://localhost:" + web.getAddress().getPort();
    }

    private void awaitReceived(String text) throws InterruptedException {
        for (int i = 0; i < 250 && received.stream().noneMatch(l -> l.contains(text)); i++) Thread.sleep(20);
        assertTrue(received.stream().anyMatch(l -> l.contains(text)), text + " not in " + received);
    }

    @Test
    void placeholdersComeFromTheStoredReports() throws Exception {
        s = new TestServer(dir, Map.of());
        s.run("join Admin op", "join Steve", "join Alex", "Steve /report Alex a", "Steve /report Alex b", "Alex /report Steve c");
        s.await("Your report was saved.", 3);
        s.run("Admin /reports", "click Admin 0 middle");
        s.await("Status: In progress");
        s.run("papi Steve %playerreport_total% %playerreport_open% %playerreport_in_progress% %playerreport_closed% %playerreport_deleted%",
                "papi Steve %playerreport_latest_id% %playerreport_latest_reporter% %playerreport_latest_reported% %playerreport_latest_status% %playerreport_latest_handler%",
                "papi Steve %playerreport_my_created_total% %playerreport_my_created_open% %playerreport_my_received_total% %playerreport_my_received_in_progress%",
                "papi Admin %playerreport_my_claimed_total% %playerreport_my_claimed_open% %playerreport_my_created_total%",
                "papi Steve [%playerreport_nope%] [%playerreport_my_created_nope%] [%playerreport_my_claimed_deleted%]");
        s.await("[papi] 3 2 1 0 0");
        s.await("[papi] 3 Alex Steve IN_PROGRESS Admin");
        s.await("[papi] 2 2 1 1");
        s.await("[papi] 1 1 0");
        s.await("[papi] [] [] []");
    }

    @Test
    void expansionRegistersOnceAndUnregistersWhenTurnedOff() throws Exception {
        s = new TestServer(dir, Map.of());
        s.run("join Admin op", "Admin /reports reload");
        s.await("Configuration and messages reloaded.");
        assertEquals(1, s.count("PlaceholderAPI integration enabled."));
        s.run("papi Admin %playerreport_total%");
        s.await("[papi] 0");

        File config = new File(s.dataFolder, "config.yml");
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replaceFirst("placeholderapi:\\n  enabled: true", "placeholderapi:\n  enabled: false"));
        s.run("Admin /reports reload");
        s.await("Configuration and messages reloaded.", 2);
        s.run("papi Admin %playerreport_total%");
        s.await("[papi] %playerreport_total%");
    }

    @Test
    void discordIsToldOfReportsStatusAndHandlerChanges() throws Exception {
        s = new TestServer(dir, Map.of("discord.enabled", true, "discord.webhookUrl", webUrl("1.0.0") + "/hook"));
        s.run("join Admin op", "join Steve", "join Alex", "Steve /report Alex \"kill\" aura");
        awaitReceived("POST /hook {\"content\":\"New report #1: Steve reported Alex for \\\"\\\"kill\\\" aura\\\" (status OPEN)\"}");
        s.run("Admin /reports", "click Admin 0 middle");
        awaitReceived("status OPEN -> IN_PROGRESS by Admin, handler Admin");
        s.run("Admin /reports sethandler 1 Steve");
        awaitReceived("handler set to Steve by Admin");
        s.run("Admin /reports sethandler 1 none");
        awaitReceived("handler cleared by Admin");
    }

    @Test
    void unreachableWebhookOnlyLogsAWarning() throws Exception {
        s = new TestServer(dir, Map.of("discord.enabled", true, "discord.webhookUrl", "http://localhost:1/hook"));
        s.run("join Steve", "join Alex", "Steve /report Alex x");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        s.await("[PlayerReport] WARN: Discord webhook failed");
    }

    @Test
    void newerVersionIsLoggedAndShownToStaffOnJoin() throws Exception {
        s = new TestServer(dir, Map.of("updates.checkUrl", webUrl("1.10.0") + "/update"));
        s.await("[PlayerReport] WARN: Update available: 1.0.0 -> 1.10.0 (https://www.spigotmc.org/resources/22371)");
        s.run("join Admin op", "join Steve", "join Mod playerreport.update.notify");
        s.await("[Admin] [PlayerReport] A new version is out: 1.0.0 -> 1.10.0");
        s.await("[Mod] [PlayerReport] A new version is out");
        assertEquals(0, s.count("[Steve]"));
    }

    @Test
    void sameVersionTellsNobody() throws Exception {
        s = new TestServer(dir, Map.of("updates.checkUrl", webUrl("1.0.0") + "/update"));
        awaitReceived("GET /update -> 1.0.0");
        s.run("wait 200", "join Admin op");
        assertEquals(0, s.count("new version") + s.count("Update available"));
    }

    @Test
    void versionsCompareNumericallyPartByPart() {
        assertTrue(SpigotUpdateChecker.isNewerThan("1.10", "1.9"));
        assertTrue(SpigotUpdateChecker.isNewerThan("1.2.1", "1.2"));
        assertTrue(SpigotUpdateChecker.isNewerThan("2.0-SNAPSHOT", "1.9.9"));
        assertFalse(SpigotUpdateChecker.isNewerThan("1.2.0", "1.2"));
        assertFalse(SpigotUpdateChecker.isNewerThan("0.9", "1.0"));
        assertFalse(SpigotUpdateChecker.isNewerThan(null, "1.0"));
    }
}
