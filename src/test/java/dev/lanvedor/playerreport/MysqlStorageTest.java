package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvedor.playerreport.util.Retention;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MySQL storage against the MariaDB that .ci/run starts (database playerreport_test, user pr_test),
 * the one-time YAML import and the retention purge (jobs 15 and 16).
 */
class MysqlStorageTest {
    private static final String URL = "jdbc:mysql://localhost:3306/playerreport_test?useSSL=false&allowPublicKeyRetrieval=true";

    @TempDir
    Path dir;
    private TestServer s;

    @BeforeEach
    void emptyDatabase() throws Exception {
        sql("DROP TABLE IF EXISTS pr_reports, pr_pending_rewards");
    }

    @AfterEach
    void stop() {
        if (s != null) s.close();
    }

    private static void sql(String statement) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "pr_test", "pr_test"); Statement st = c.createStatement()) {
            st.executeUpdate(statement);
        }
    }

    /** Rows of the query, each as its columns joined by "|". */
    private static List<String> rows(String query) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "pr_test", "pr_test"); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                out.add(sb.toString());
            }
        }
        return out;
    }

    private void start(Map<String, Object> extra) throws Exception {
        Map<String, Object> c = new HashMap<>(Map.of("storage.reports.type", "MYSQL", "storage.mysql.database", "playerreport_test",
                "storage.mysql.username", "pr_test", "storage.mysql.password", "pr_test"));
        c.putAll(extra);
        s = new TestServer(dir, c);
        s.await("[PlayerReport] PlayerReport enabled");
        s.run("join Admin op", "join Steve", "join Alex");
    }

    private void assertClean() {
        assertEquals(0, s.count("Missing lang key") + s.count("ERROR") + s.count("DB error"), String.join("\n", s.printed()));
    }

    @Test
    void reportJobsReadAndWriteTheDatabase() throws Exception {
        start(Map.of());
        s.run("Steve /report Alex one", "Steve /report Alex two");
        s.await("[Steve] [PlayerReport] Your report was saved.", 2);
        assertEquals(List.of("1|Alex|one|OPEN", "2|Alex|two|OPEN"), rows("SELECT id, target, reason, status FROM pr_reports ORDER BY id"));

        s.run("Admin /reports", "click Admin 1 middle");
        s.await("Status: In progress");
        assertEquals(List.of("IN_PROGRESS|Admin"), rows("SELECT status, handler FROM pr_reports WHERE id=1"));
        s.run("Admin /reports sethandler 2 Steve");
        s.await("handled by Steve");
        assertEquals(List.of("Steve"), rows("SELECT handler FROM pr_reports WHERE id=2"));

        s.run("Admin /reports", "click Admin 0 right", "click Admin 2");
        s.await("\"Reports: open (1/1) \"", 4);
        assertEquals(List.of("DELETED"), rows("SELECT status FROM pr_reports WHERE id=2"));

        s.restart();
        s.run("join Admin op", "Admin /reports");
        assertTrue(s.await("[Admin] opened inventory").contains("\"#1 Alex\" | Reporter: Steve | Reason: one | Status: In progress | Handler: Admin"));
        s.run("Admin /reports clear");
        s.await("[Admin] [PlayerReport] 2 reports were deleted.");
        assertEquals(List.of("DELETED", "DELETED"), rows("SELECT status FROM pr_reports"));
        assertClean();
    }

    @Test
    void purgeModeDeletesTheRow() throws Exception {
        start(Map.of("delete.mode", "PURGE"));
        s.run("Steve /report Alex one");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        s.run("Admin /reports", "click Admin 0 right", "click Admin 2");
        s.await("\"Reports: open (1/1) \"", 2);
        assertEquals(List.of(), rows("SELECT id FROM pr_reports"));
        assertClean();
    }

    @Test
    void grantOnCloseStoresRewardsAndFlagTogether() throws Exception {
        start(Map.of("rewards.enabled", true, "rewards.simpleReportHandling", true));
        s.run("Steve /report Alex one");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        s.run("Admin /reports", "click Admin 0 middle");
        s.await("Status: In progress");
        s.run("click Admin 0 middle");
        s.await("[Steve] [PlayerReport] You have 2 reward(s) waiting");
        assertEquals(List.of("1"), rows("SELECT reward_granted FROM pr_reports"));
        assertEquals(List.of("COMMAND", "ITEM"), rows("SELECT type FROM pr_pending_rewards ORDER BY id"));

        sql("INSERT INTO pr_pending_rewards (player_uuid, type, command) SELECT player_uuid, 'ITEM', '' FROM pr_pending_rewards LIMIT 1");
        s.run("Steve /reports claim");
        s.await("[Steve] [PlayerReport] You claimed 2 reward(s).");
        s.await("[Steve] received DIAMOND x1");
        assertEquals(List.of("ITEM|null"), rows("SELECT type, item FROM pr_pending_rewards"), "an unreadable row is kept");
        assertClean();
    }

    @Test
    void failedFlagWriteRollsThePendingRewardsBack() throws Exception {
        start(Map.of("rewards.enabled", true, "rewards.transactional.requireSharedSql", false));
        s.run("Steve /report Alex one");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        s.run("Admin /reports", "click Admin 0", "click Admin 13", "click Admin 15");
        s.await("[Admin] opened inventory \"Reward Steve for #1?\"");
        sql("DELETE FROM pr_reports WHERE id=1");
        s.run("click Admin 11");
        s.await("[Rewards] Rolled back pending rewards because rewardGranted flag could not be persisted (id=1)");
        s.await("[Admin] [PlayerReport] No rewards were stored");
        YamlConfiguration pending = YamlConfiguration.loadConfiguration(new File(s.dataFolder, "pending_rewards.yml"));
        assertEquals(0, pending.getConfigurationSection("pending").getValues(true).values().stream().filter(v -> !(v instanceof org.bukkit.configuration.ConfigurationSection)).count());
    }

    @Test
    void yamlDataIsImportedOnceKeepingIds() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/PlayerReport"));
        Files.writeString(data.resolve("reports.yml"), "meta:\n  lastId: 9\nreports:\n"
                + "  '5':\n    reporter: Steve\n    target: Alex\n    reason: old one\n    status: CLOSED\n"
                + "  '9':\n    reporter: Steve\n    target: Bob\n    reason: old two\n    status: OPEN\n");
        Files.writeString(data.resolve("pending_rewards.yml"), "pending:\n  " + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes())
                + ":\n    '1':\n      type: COMMAND\n      command: say hi %player%\n");
        start(Map.of("rewards.enabled", true));
        s.await("[PlayerReport] Migrated reports.yml -> SQL (MYSQL) with 2 reports.");
        s.await("[PlayerReport] Migrated pending_rewards.yml -> SQL (MYSQL) with 1 entries.");
        assertEquals(List.of("5|Alex|CLOSED", "9|Bob|OPEN"), rows("SELECT id, target, status FROM pr_reports ORDER BY id"));
        s.run("Steve /report Alex new");
        s.await("[Steve] [PlayerReport] Your report was saved.");
        assertEquals(List.of("10"), rows("SELECT MAX(id) FROM pr_reports"));

        sql("DELETE FROM pr_reports WHERE id=5");
        s.restart();
        s.await("[PlayerReport] PlayerReport enabled");
        assertEquals(0, s.count("Migrated reports.yml"), "imported once");
        assertEquals(List.of("9", "10"), rows("SELECT id FROM pr_reports ORDER BY id"));
        assertClean();
    }

    @Test
    void importStoppedByARowThatFailsResumesOnTheNextStart() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/PlayerReport"));
        Path reports = data.resolve("reports.yml");
        Files.writeString(reports, "meta:\n  lastId: 3\nreports:\n  '1':\n    reporter: Steve\n    target: Alex\n"
                + "  '2':\n    reporter: " + "L".repeat(70) + "\n    target: Alex\n  '3':\n    reporter: Steve\n    target: Bob\n");
        Files.writeString(data.resolve("pending_rewards.yml"), "pending:\n  " + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes())
                + ":\n    '1':\n      type: COMMAND\n      command: say a\n    '2':\n      type: COMMAND\n      command: say a longer one\n");
        sql("CREATE TABLE pr_pending_rewards (id BIGINT AUTO_INCREMENT PRIMARY KEY, player_uuid VARCHAR(36) NOT NULL, type VARCHAR(32) NOT NULL, command VARCHAR(8) NOT NULL, item LONGBLOB)");
        start(Map.of("rewards.enabled", true));
        s.await("[PlayerReport] WARN: Report migration failed: report #2 was not imported");
        s.await("[PlayerReport] WARN: Pending reward migration failed");

        Files.writeString(reports, Files.readString(reports).replace("L".repeat(70), "Bob"));
        sql("ALTER TABLE pr_pending_rewards MODIFY command TEXT NOT NULL");
        s.restart();
        s.await("[PlayerReport] Migrated reports.yml -> SQL (MYSQL) with 3 reports.");
        s.await("[PlayerReport] Migrated pending_rewards.yml -> SQL (MYSQL) with 1 entries.");
        assertEquals(List.of("1|Steve", "2|Bob", "3|Steve"), rows("SELECT id, reporter FROM pr_reports ORDER BY id"));
        assertEquals(List.of("say a", "say a longer one"), rows("SELECT command FROM pr_pending_rewards ORDER BY id"));
    }

    @Test
    void namedYamlKeysBecomeReadableIdsInAgeOrder(@TempDir Path yamlDir) throws Exception {
        Files.writeString(Files.createDirectories(yamlDir.resolve("plugins/PlayerReport")).resolve("reports.yml"), "reports:\n"
                + "  newer:\n    reporter: Bob\n    target: Alex\n    reason: two\n    timestamp: '2026-02-01T10:00:00Z'\n"
                + "  older:\n    reporter: Steve\n    target: Alex\n    reason: one\n    timestamp: '2026-01-01T10:00:00Z'\n");
        s = new TestServer(yamlDir, Map.of());
        s.run("join Admin op", "Admin /reports");
        s.await("\"#1 Alex\" | Reporter: Steve | Reason: one");
        s.await("\"#2 Alex\" | Reporter: Bob | Reason: two");
    }

    @Test
    void retentionPurgesOldDeletedReportsOnStartInMysql() throws Exception {
        start(Map.of("delete.retention", "1h"));
        s.run("Steve /report Alex a", "Steve /report Alex b", "Steve /report Alex c");
        s.await("[Steve] [PlayerReport] Your report was saved.", 3);
        s.run("Admin /reports clear");
        s.await("3 reports were deleted.");
        String old = Instant.now().minusSeconds(7200).toString();
        sql("UPDATE pr_reports SET deleted_at='" + old + "' WHERE id=1");
        sql("UPDATE pr_reports SET deleted_at='" + old + "', status='OPEN' WHERE id=2");
        s.restart();
        s.await("[PlayerReport] Purged 1 deleted reports due to retention policy.");
        assertEquals(List.of("2", "3"), rows("SELECT id FROM pr_reports ORDER BY id"));
        assertClean();
    }

    @Test
    void retentionPurgesOldDeletedReportsOnStartInYaml(@TempDir Path yamlDir) throws Exception {
        s = new TestServer(yamlDir, Map.of("delete.retention", "2d"));
        s.close();
        String old = Instant.now().minusSeconds(3 * 86400).toString();
        String recent = Instant.now().minusSeconds(86400).toString();
        Files.writeString(new File(s.dataFolder, "reports.yml").toPath(), "meta:\n  lastId: 3\nreports:\n"
                + "  '1':\n    status: DELETED\n    deletedAt: '" + old + "'\n"
                + "  '2':\n    status: DELETED\n    deletedAt: '" + recent + "'\n"
                + "  '3':\n    status: CLOSED\n    deletedAt: '" + old + "'\n");
        s.start();
        s.await("[PlayerReport] Purged 1 deleted reports due to retention policy.");
        assertEquals(List.of("2", "3"), new ArrayList<>(YamlConfiguration.loadConfiguration(new File(s.dataFolder, "reports.yml")).getConfigurationSection("reports").getKeys(false)));
    }

    @Test
    void retentionParsesHoursDaysAndMonthsAndRejectsTheRest() {
        assertEquals(3600, Retention.parseToSeconds("1h"));
        assertEquals(2 * 86400, Retention.parseToSeconds(" 2D "));
        assertEquals(30L * 86400, Retention.parseToSeconds("1mo"));
        for (String bad : new String[]{null, "0", "", "abc", "5x", "mo"}) assertEquals(0, Retention.parseToSeconds(bad), bad);
    }

    @Test
    void wrongPasswordIsLoggedAndNoStackTraceReachesAPlayer() throws Exception {
        s = new TestServer(dir, Map.of("storage.reports.type", "MYSQL", "storage.mysql.database", "playerreport_test",
                "storage.mysql.username", "pr_test", "storage.mysql.password", "wrong"));
        s.await("Access denied for user 'pr_test'");
        s.run("join Steve", "Steve /report Alex x");
        s.await("[Steve] ");
        assertTrue(s.printed().stream().filter(l -> l.startsWith("[Steve]")).noneMatch(l -> l.contains("Exception") || l.contains("\tat ")));
    }
}
