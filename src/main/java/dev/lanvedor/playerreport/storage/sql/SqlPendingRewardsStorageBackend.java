/*
 * Keeps rewards owed to players in pr_pending_rewards, one row per reward keyed by the player's
 * UUID string, using the shared Database helpers. A command reward keeps its text in the command
 * column and a null item. Every other type stores an ItemStack, written with Bukkit object
 * streams, in the item blob, next to an empty command. Reads rebuild PendingReward values in id
 * order and skip rows with an unknown type, a blank command or an unreadable item. Batch writes,
 * the report-linked grant and takeAll each run in one transaction, and database failures come back
 * as the fallback each method passes.
 */
package dev.lanvedor.playerreport.storage.sql;

import dev.lanvedor.playerreport.reward.RewardType;
import dev.lanvedor.playerreport.storage.PendingRewardsStorage.PendingReward;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class SqlPendingRewardsStorageBackend {
    private final JavaPlugin plugin;
    private final Database db;

    public SqlPendingRewardsStorageBackend(JavaPlugin plugin, Database db) {
        this.plugin = plugin;
        this.db = db;
        // init returns early while the pool is open, so backends that share one Database do not
        // rebuild it.
        this.db.init();
    }

    /**
     * The caller that created the Database also closes it.
     */
    public void close() {
        // The Database is passed in and not closed here.
    }

    /**
     * Read-only: returned rewards stay stored. Use takeAll to read and remove them.
     */
    public List<PendingReward> get(UUID playerUuid) {
        if (playerUuid == null) return List.of();
        String pu = playerUuid.toString();
        return db.withConnection(c -> {
            List<PendingReward> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT type, command, item FROM pr_pending_rewards WHERE player_uuid=? ORDER BY id ASC")) {
                ps.setString(1, pu);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String typeRaw = rs.getString("type");
                        RewardType type;
                        try {
                            // A stored name that is null or unknown raises an exception here, and
                            // that row is skipped.
                            type = RewardType.valueOf(typeRaw.toUpperCase());
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (type == RewardType.COMMAND) {
                            String cmd = rs.getString("command");
                            if (cmd == null || cmd.isBlank()) continue;
                            out.add(new PendingReward(type, cmd, null));
                        } else {
                            // A null, empty or unreadable blob makes deserializeItem return null,
                            // so the row is skipped.
                            byte[] blob = rs.getBytes("item");
                            ItemStack it = deserializeItem(blob);
                            if (it == null) continue;
                            out.add(new PendingReward(type, null, it));
                        }
                    }
                }
            }
            return out;
        }, List.of());
    }

    /**
     * Counts every row, including ones get would skip, so the count can be larger than
     * get(...).size().
     */
    public int count(UUID playerUuid) {
        if (playerUuid == null) return 0;
        String pu = playerUuid.toString();
        return db.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM pr_pending_rewards WHERE player_uuid=?")) {
                ps.setString(1, pu);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            }
        }, 0);
    }

    public void add(UUID playerUuid, PendingReward reward) {
        if (playerUuid == null || reward == null) return;
        // The inserted count is discarded; a failure is only logged.
        addAll(playerUuid, List.of(reward));
    }

    /**
     * All inserts share one transaction: one failed insert undoes the rest and returns 0. Null
     * entries are skipped, so a list of three with one null returns 2. A null command is stored as
     * "" and a failed serialization as a null blob, and reads later skip both.
     */
    public int addAll(UUID playerUuid, List<PendingReward> rewards) {
        if (playerUuid == null || rewards == null || rewards.isEmpty()) return 0;
        String pu = playerUuid.toString();
        return db.withTransaction(c -> {
            int added = 0;
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO pr_pending_rewards (player_uuid, type, command, item) VALUES (?,?,?,?)")) {
                for (PendingReward reward : rewards) {
                    if (reward == null) continue;
                    ps.setString(1, pu);
                    ps.setString(2, reward.type().name());
                    if (reward.type() == RewardType.COMMAND) {
                        ps.setString(3, reward.command() == null ? "" : reward.command());
                        ps.setBytes(4, null);
                    } else {
                        ps.setString(3, "");
                        ps.setBytes(4, serializeItem(reward.item()));
                    }
                    added += ps.executeUpdate();
                }
            }
            return added;
        }, 0);
    }

    /**
     * The report id must parse as a long, so "abc" returns false before any query. Returns true
     * only when the rewards were inserted and the report's reward_granted flag went from false to
     * true in the same transaction.
     */
    public boolean addAllAndMarkReportRewardGranted(UUID playerUuid, String reportId, List<PendingReward> rewards) {
        if (playerUuid == null || reportId == null || reportId.isBlank() || rewards == null || rewards.isEmpty()) return false;
        long rid;
        try {
            rid = Long.parseLong(reportId);
        } catch (Exception ignored) {
            return false;
        }
        String pu = playerUuid.toString();
        return db.withTransaction(c -> {
            try (PreparedStatement check = c.prepareStatement("SELECT reward_granted FROM pr_reports WHERE id=?")) {
                check.setLong(1, rid);
                try (ResultSet rs = check.executeQuery()) {
                    // A missing report or a reward that was already granted returns false before
                    // any insert. withTransaction then commits an empty transaction.
                    if (!rs.next()) return false;
                    if (rs.getBoolean(1)) return false;
                }
            }

            try (PreparedStatement insert = c.prepareStatement("INSERT INTO pr_pending_rewards (player_uuid, type, command, item) VALUES (?,?,?,?)")) {
                for (PendingReward reward : rewards) {
                    if (reward == null) continue;
                    insert.setString(1, pu);
                    insert.setString(2, reward.type().name());
                    if (reward.type() == RewardType.COMMAND) {
                        insert.setString(3, reward.command() == null ? "" : reward.command());
                        insert.setBytes(4, null);
                    } else {
                        insert.setString(3, "");
                        insert.setBytes(4, serializeItem(reward.item()));
                    }
                    // Unlike addAll, rows are not counted. A failed insert throws, and
                    // withTransaction rolls back everything and returns false.
                    insert.executeUpdate();
                }
            }

            // The reward_granted=false condition lets only one of two racing calls change the row,
            // so only that call sees a count above 0.
            try (PreparedStatement update = c.prepareStatement("UPDATE pr_reports SET reward_granted=? WHERE id=? AND reward_granted=?")) {
                update.setBoolean(1, true);
                update.setLong(2, rid);
                update.setBoolean(3, false);
                if (update.executeUpdate() > 0) return true;
            }
            // Another call set the flag first, so this call's inserts are undone.
            c.rollback();
            // withTransaction still commits after this, but the rollback has left nothing to
            // commit.
            return false;
        }, false);
    }

    /**
     * Reads the rows and then deletes the ones it returns, in one transaction. If the delete fails,
     * the rows stay stored and an empty list is returned, so a reward is never both returned and
     * kept.
     */
    public List<PendingReward> takeAll(UUID playerUuid) {
        if (playerUuid == null) return List.of();
        String pu = playerUuid.toString();
        return db.withTransaction(c -> {
            List<PendingReward> out = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT id, type, command, item FROM pr_pending_rewards WHERE player_uuid=? ORDER BY id ASC")) {
                ps.setString(1, pu);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String typeRaw = rs.getString("type");
                        RewardType type;
                        try {
                            type = RewardType.valueOf(typeRaw.toUpperCase());
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (type == RewardType.COMMAND) {
                            String cmd = rs.getString("command");
                            if (cmd == null || cmd.isBlank()) continue;
                            out.add(new PendingReward(type, cmd, null));
                        } else {
                            byte[] blob = rs.getBytes("item");
                            ItemStack it = deserializeItem(blob);
                            if (it == null) continue;
                            out.add(new PendingReward(type, null, it));
                        }
                        // The id is recorded only after the row became a reward, so the ids list
                        // and the returned list stay in step.
                        ids.add(rs.getLong("id"));
                    }
                }
            }
            // Only the rows returned are deleted: skipped rows and rows added meanwhile stay stored.
            try (PreparedStatement del = c.prepareStatement("DELETE FROM pr_pending_rewards WHERE id=?")) {
                // Each id is deleted by its own statement. A failure throws and rolls back the
                // earlier deletes too.
                for (Long id : ids) {
                    del.setLong(1, id);
                    del.executeUpdate();
                }
            }
            return out;
        }, List.of());
    }

    /**
     * Runs as one statement without a transaction and returns the number of rows deleted,
     * including rows that get would skip.
     */
    public int clear(UUID playerUuid) {
        if (playerUuid == null) return 0;
        String pu = playerUuid.toString();
        return db.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM pr_pending_rewards WHERE player_uuid=?")) {
                ps.setString(1, pu);
                return ps.executeUpdate();
            }
        }, 0);
    }

    /**
     * Removes the newest rows first. For ids 5, 6 and 7 with amount 2, it deletes 7 and then 6 and
     * returns 2. The select and the deletes run outside a transaction.
     */
    public int removeLast(UUID playerUuid, int amount) {
        if (playerUuid == null || amount <= 0) return 0;
        String pu = playerUuid.toString();
        return db.withConnection(c -> {
            List<Long> ids = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT id FROM pr_pending_rewards WHERE player_uuid=? ORDER BY id DESC LIMIT ?")) {
                ps.setString(1, pu);
                ps.setInt(2, amount);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) ids.add(rs.getLong(1));
                }
            }
            int removed = 0;
            try (PreparedStatement del = c.prepareStatement("DELETE FROM pr_pending_rewards WHERE id=?")) {
                for (Long id : ids) {
                    del.setLong(1, id);
                    removed += del.executeUpdate();
                }
            }
            return removed;
        }, 0);
    }

    /**
     * Counts rows for all players together.
     */
    public int countAllPending() {
        return db.withConnection(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM pr_pending_rewards");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }, 0);
    }

    /**
     * Behaves like add(), and returns whether the row was stored. Null arguments store nothing.
     */
    public boolean importPending(UUID playerUuid, PendingReward reward) {
        return playerUuid != null && reward != null && addAll(playerUuid, List.of(reward)) > 0;
    }

    private byte[] serializeItem(ItemStack item) {
        // A null item gives a null blob. A write failure is logged and also gives null, which
        // addAll stores and reads later skip.
        if (item == null) return null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             BukkitObjectOutputStream oos = new BukkitObjectOutputStream(baos)) {
            oos.writeObject(item);
            oos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to serialize reward item: " + e.getMessage());
            return null;
        }
    }

    private ItemStack deserializeItem(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream ois = new BukkitObjectInputStream(bais)) {
            Object o = ois.readObject();
            // Returns the object only if it is an ItemStack; any other object gives null.
            return (o instanceof ItemStack it) ? it : null;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to deserialize reward item: " + e.getMessage());
            return null;
        }
    }
}
