/*
 * Stores player reports as rows of the SQL table pr_reports, keyed by a numeric id that is handed
 * to callers as a string. Each method that takes an id parses it to a long and rejects anything
 * not positive before touching the database. Its statements then run inside a lambda passed to
 * db.withConnection, with a second argument of the method's own return type (null, false, 0 or an
 * empty list). Rows come back as ReportEntry through mapRow, times are stored as Instant text, and
 * locations are stored as semicolon-separated strings. Deletion is either soft, setting status
 * DELETED with a deleted_at time, or a purge that removes rows; purgeDeletedOlderThanSeconds later
 * purges soft-deleted rows past an age.
 */
package dev.lanvedor.playerreport.storage.sql;

import dev.lanvedor.playerreport.model.ReportEntry;
import dev.lanvedor.playerreport.model.ReportStatus;
import dev.lanvedor.playerreport.storage.ReportStorage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class SqlReportStorageBackend {
  /**
   * Used only by deserializeLocation, to look up a world by its stored name.
   */
  private final JavaPlugin plugin;
  /**
   * Every query in this class goes through db.withConnection.
   */
  private final Database db;

  public SqlReportStorageBackend(JavaPlugin plugin, Database db) {
    this.plugin = plugin;
    this.db = db;
    // Runs once per construction, before any method can use db.
    this.db.init();
  }

  /**
   * Holds nothing to release: every statement and result set this class opens is closed by
   * try-with-resources within the same call.
   */
  public void close() {}

  public ReportEntry saveReport(
      OfflinePlayer reporter,
      OfflinePlayer target,
      String reason,
      Location reporterLoc,
      Location targetLoc) {
    // A null player or a null or blank name becomes "unknown", and a missing UUID becomes an empty
    // string, so no column is bound to null.
    String reporterName = reporter == null ? "unknown" : safe(reporter.getName(), "unknown");
    String reporterUuid =
        reporter == null || reporter.getUniqueId() == null ? "" : reporter.getUniqueId().toString();
    String targetName = target == null ? "unknown" : safe(target.getName(), "unknown");
    String targetUuid = target == null || target.getUniqueId() == null ? "" : target.getUniqueId().toString();
    // Instant text is ISO-8601, the form that Instant.parse reads back in
    // purgeDeletedOlderThanSeconds.
    String now = Instant.now().toString();
    String repLoc = serializeLocation(reporterLoc);
    String tarLoc = serializeLocation(targetLoc);

    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement(
                  "INSERT INTO pr_reports (reporter, reporter_uuid, target, target_uuid, reason, timestamp, status, deleted_at, handler, handler_uuid, claimed_at, reward_granted, reporter_location, target_location) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                  PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, reporterName);
            ps.setString(2, reporterUuid);
            ps.setString(3, targetName);
            ps.setString(4, targetUuid);
            ps.setString(5, reason == null ? "" : reason);
            ps.setString(6, now);
            // New reports always start OPEN with no handler, no claim, no delete time and no
            // reward, so the column list needs no id because the database generates it.
            ps.setString(7, ReportStatus.OPEN.name());
            ps.setString(8, "");
            ps.setString(9, "");
            ps.setString(10, "");
            ps.setString(11, "");
            ps.setBoolean(12, false);
            ps.setString(13, repLoc);
            ps.setString(14, tarLoc);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
              // If the driver returns no generated key, the entry gets id "0", which every
              // id-based method here rejects because it is not positive.
              long id = keys.next() ? keys.getLong(1) : 0L;
              return new ReportEntry(
                  String.valueOf(id),
                  reporterName,
                  reporterUuid,
                  targetName,
                  targetUuid,
                  reason == null ? "" : reason,
                  now,
                  ReportStatus.OPEN,
                  "",
                  "",
                  "",
                  "",
                  false,
                  repLoc,
                  tarLoc);
            }
          }
        },
        null);
  }

  /**
   * Rows come newest first by id and include soft-deleted ones, since no status filter is applied.
   */
  public List<ReportEntry> getReports() {
    return db.withConnection(
        c -> {
          List<ReportEntry> list = new ArrayList<>();
          try (PreparedStatement ps =
                  c.prepareStatement(
                      "SELECT * FROM pr_reports ORDER BY id DESC");
              ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
              list.add(mapRow(rs));
            }
          }
          return list;
        },
        List.of());
  }

  public ReportEntry getReportById(String id) {
    long rid = parseLongSafe(id);
    // A null, non-numeric, zero or negative id returns null without a query.
    if (rid <= 0) return null;
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement("SELECT * FROM pr_reports WHERE id=?")) {
            ps.setLong(1, rid);
            try (ResultSet rs = ps.executeQuery()) {
              return rs.next() ? mapRow(rs) : null;
            }
          }
        },
        null);
  }

  public boolean setStatus(String id, ReportStatus status) {
    return setStatus(id, status, null, null, false);
  }

  public boolean setStatus(
      String id,
      ReportStatus status,
      String actorName,
      String actorUuid,
      boolean autoClaim) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;

    return db.withConnection(
        c -> {
          String currentHandler = "";
          String currentHandlerUuid = "";
          try (PreparedStatement select = c.prepareStatement("SELECT handler, handler_uuid FROM pr_reports WHERE id=?")) {
            select.setLong(1, rid);
            try (ResultSet rs = select.executeQuery()) {
              // A missing row returns false before any UPDATE is built.
              if (!rs.next()) return false;
              currentHandler = rs.getString("handler");
              currentHandlerUuid = rs.getString("handler_uuid");
            }
          }
          boolean setDeletedAt = status == ReportStatus.DELETED;
          // Unlike the close branch, this one does not look at the current handler: it overwrites
          // handler and claimed_at whenever the status is IN_PROGRESS and autoClaim is set.
          boolean setClaimFromInProgress = status == ReportStatus.IN_PROGRESS && autoClaim;
          boolean hasHandler = currentHandler != null && !currentHandler.isBlank();
          boolean hasHandlerUuid = currentHandlerUuid != null && !currentHandlerUuid.isBlank();
          // Closing an unclaimed report assigns the acting player as handler.
          boolean setHandlerFromClose =
              status == ReportStatus.CLOSED
                  && autoClaim
                  && !hasHandler
                  && !hasHandlerUuid
                  && ((actorName != null && !actorName.isBlank()) || (actorUuid != null && !actorUuid.isBlank()));

          // The SQL and its bindings are built by the same conditions in the same order, so the
          // placeholder count always matches. For example, IN_PROGRESS with autoClaim, a non-null
          // actorName and a null actorUuid gives "SET status=?, handler=?, claimed_at=? WHERE
          // id=?" with the id bound at index 4.
          StringBuilder sql = new StringBuilder("UPDATE pr_reports SET status=?");
          if (setDeletedAt) sql.append(", deleted_at=?");
          if (setClaimFromInProgress) {
            // A null actor value leaves that column as it is, while a blank but non-null one is
            // still written.
            if (actorName != null) sql.append(", handler=?");
            if (actorUuid != null) sql.append(", handler_uuid=?");
            sql.append(", claimed_at=?");
          }
          if (setHandlerFromClose) {
            if (actorName != null) sql.append(", handler=?");
            if (actorUuid != null) sql.append(", handler_uuid=?");
            // The CASE keeps an existing claim time and fills claimed_at only when it is null or
            // empty.
            sql.append(", claimed_at=CASE WHEN claimed_at IS NULL OR claimed_at='' THEN ? ELSE claimed_at END");
          }
          sql.append(" WHERE id=?");

          try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            int i = 1;
            ps.setString(i++, status.name());
            if (setDeletedAt) ps.setString(i++, Instant.now().toString());
            if (setClaimFromInProgress) {
              if (actorName != null) ps.setString(i++, actorName);
              if (actorUuid != null) ps.setString(i++, actorUuid);
              ps.setString(i++, Instant.now().toString());
            }
            if (setHandlerFromClose) {
              if (actorName != null) ps.setString(i++, actorName);
              if (actorUuid != null) ps.setString(i++, actorUuid);
              ps.setString(i++, Instant.now().toString());
            }
            // The id is always the last placeholder, so it is bound at whatever index the optional
            // columns left in i.
            ps.setLong(i, rid);
            // True only if a row with this id was updated.
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  public boolean setHandler(String id, String handlerName, String handlerUuid) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;
    String now = Instant.now().toString();
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement(
                  "UPDATE pr_reports SET handler=?, handler_uuid=?, claimed_at=? WHERE id=?")) {
            // Null name or UUID is stored as an empty string, and claimed_at is always reset to
            // now, even when the report was already claimed.
            ps.setString(1, handlerName == null ? "" : handlerName);
            ps.setString(2, handlerUuid == null ? "" : handlerUuid);
            ps.setString(3, now);
            ps.setLong(4, rid);
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  public boolean clearHandler(String id) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement(
                  "UPDATE pr_reports SET handler='', handler_uuid='', claimed_at='' WHERE id=?")) {
            ps.setLong(1, rid);
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  public boolean deleteReport(String id, ReportStorage.DeleteMode mode) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;
    // Only PURGE removes the row; any other mode, including null, soft-deletes it.
    if (mode == ReportStorage.DeleteMode.PURGE) {
      return db.withConnection(
          c -> {
            try (PreparedStatement ps =
                c.prepareStatement("DELETE FROM pr_reports WHERE id=?")) {
              ps.setLong(1, rid);
              return ps.executeUpdate() > 0;
            }
          },
          false);
    }
    String now = Instant.now().toString();
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement(
                  "UPDATE pr_reports SET status=?, deleted_at=? WHERE id=?")) {
            ps.setString(1, ReportStatus.DELETED.name());
            ps.setString(2, now);
            ps.setLong(3, rid);
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  public boolean setRewardGranted(String id, boolean granted) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement("UPDATE pr_reports SET reward_granted=? WHERE id=?")) {
            ps.setBoolean(1, granted);
            ps.setLong(2, rid);
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  public boolean isRewardGranted(String id) {
    long rid = parseLongSafe(id);
    if (rid <= 0) return false;
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement("SELECT reward_granted FROM pr_reports WHERE id=?")) {
            ps.setLong(1, rid);
            try (ResultSet rs = ps.executeQuery()) {
              if (!rs.next()) return false;
              // A missing row reads as false, the same as a report with no reward granted.
              return rs.getBoolean(1);
            }
          }
        },
        false);
  }

  /**
   * Returns the number of affected rows. The soft path updates every row, including ones already
   * DELETED, so their deleted_at moves to now.
   */
  public int clearAllReports(ReportStorage.DeleteMode mode) {
    if (mode == ReportStorage.DeleteMode.PURGE) {
      return db.withConnection(
          c -> {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM pr_reports")) {
              return ps.executeUpdate();
            }
          },
          0);
    }
    String now = Instant.now().toString();
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement("UPDATE pr_reports SET status=?, deleted_at=?")) {
            ps.setString(1, ReportStatus.DELETED.name());
            ps.setString(2, now);
            return ps.executeUpdate();
          }
        },
        0);
  }

  public int purgeDeletedOlderThanSeconds(long seconds) {
    // Zero or negative ages purge nothing and skip the database.
    if (seconds <= 0) return 0;
    // For example, seconds = 3600 puts the cutoff one hour before now, and a row soft-deleted two
    // hours ago is removed.
    Instant cutoff = Instant.now().minusSeconds(seconds);
    return db.withConnection(
        c -> {
          int removed = 0;
          try (PreparedStatement ps =
              c.prepareStatement(
                  "SELECT id, deleted_at FROM pr_reports WHERE status=?")) {
            ps.setString(1, ReportStatus.DELETED.name());
            try (ResultSet rs = ps.executeQuery()) {
              List<Long> toDelete = new ArrayList<>();
              while (rs.next()) {
                String delRaw = rs.getString("deleted_at");
                // Rows with blank deleted_at, or with text that Instant.parse rejects, are kept
                // rather than purged.
                if (delRaw == null || delRaw.isBlank()) continue;
                try {
                  Instant del = Instant.parse(delRaw);
                  if (del.isBefore(cutoff)) toDelete.add(rs.getLong("id"));
                } catch (Exception ignored) {
                }
              }
              // Ids are gathered in full before any DELETE runs, so no row is deleted while rows
              // are still being read, and removed counts only rows that were actually deleted.
              try (PreparedStatement del =
                  c.prepareStatement("DELETE FROM pr_reports WHERE id=?")) {
                for (Long entryId : toDelete) {
                  del.setLong(1, entryId);
                  removed += del.executeUpdate();
                }
              }
            }
          }
          return removed;
        },
        0);
  }

  /**
   * Counts every row, soft-deleted ones included.
   */
  public int countReports() {
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
                  c.prepareStatement("SELECT COUNT(*) FROM pr_reports");
              ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
          }
        },
        0);
  }

  /**
   * The supplied id is kept, so imported reports retain their numbering. Entries without a
   * positive numeric id are skipped. Returns false only when the insert failed.
   */
  public boolean importReport(ReportEntry e) {
    // A null entry counts as skipped, not as a failed insert, so it returns true.
    if (e == null) return true;
    long rid = parseLongSafe(e.id());
    if (rid <= 0) return true;
    return db.withConnection(
        c -> {
          try (PreparedStatement ps =
              c.prepareStatement(
                  "INSERT INTO pr_reports (id, reporter, reporter_uuid, target, target_uuid, reason, timestamp, status, deleted_at, handler, handler_uuid, claimed_at, reward_granted, reporter_location, target_location) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            // The id column is set explicitly here, unlike saveReport, which leaves it to the
            // database.
            ps.setLong(1, rid);
            ps.setString(2, safe(e.reporter(), "unknown"));
            ps.setString(3, e.reporterUuid() == null ? "" : e.reporterUuid());
            ps.setString(4, safe(e.target(), "unknown"));
            ps.setString(5, e.targetUuid() == null ? "" : e.targetUuid());
            ps.setString(6, e.reason() == null ? "" : e.reason());
            ps.setString(7, e.timestamp() == null ? "" : e.timestamp());
            // A null status is stored as OPEN, the same default mapRow uses when reading.
            ps.setString(8, e.status() == null ? ReportStatus.OPEN.name() : e.status().name());
            ps.setString(9, e.deletedAt() == null ? "" : e.deletedAt());
            ps.setString(10, e.handler() == null ? "" : e.handler());
            ps.setString(11, e.handlerUuid() == null ? "" : e.handlerUuid());
            ps.setString(12, e.claimedAt() == null ? "" : e.claimedAt());
            ps.setBoolean(13, e.rewardGranted());
            ps.setString(14, e.reporterLocation() == null ? "" : e.reporterLocation());
            ps.setString(15, e.targetLocation() == null ? "" : e.targetLocation());
            return ps.executeUpdate() > 0;
          }
        },
        false);
  }

  /**
   * For example, world "world" at x 1.5, y 64.0, z -3.0, yaw 90.0 and pitch 0.0 gives
   * "world;1.5;64.0;-3.0;90.0;0.0". A null location or world gives an empty string.
   */
  public String serializeLocation(Location loc) {
    if (loc == null || loc.getWorld() == null) return "";
    return loc.getWorld().getName()
        + ";"
        + loc.getX()
        + ";"
        + loc.getY()
        + ";"
        + loc.getZ()
        + ";"
        + loc.getYaw()
        + ";"
        + loc.getPitch();
  }

  public Location deserializeLocation(String raw) {
    if (raw == null || raw.isBlank()) return null;
    String[] parts = raw.split(";");
    // World name and x, y, z are required. Yaw and pitch default to 0 when absent, so a four-part
    // string still yields a location.
    if (parts.length < 4) return null;
    World w = plugin.getServer().getWorld(parts[0]);
    // A world that is not loaded on the server gives null rather than a location without a world.
    if (w == null) return null;
    try {
      double x = Double.parseDouble(parts[1]);
      double y = Double.parseDouble(parts[2]);
      double z = Double.parseDouble(parts[3]);
      float yaw = parts.length >= 5 ? Float.parseFloat(parts[4]) : 0f;
      float pitch = parts.length >= 6 ? Float.parseFloat(parts[5]) : 0f;
      return new Location(w, x, y, z, yaw, pitch);
    } catch (Exception ignored) {
      // Any coordinate that is not a valid number makes the whole location null.
      return null;
    }
  }

  private ReportEntry mapRow(ResultSet rs) throws Exception {
    String stRaw = rs.getString("status");
    ReportStatus status;
    try {
      // valueOf throws for null or unknown text, and both cases fall back to OPEN.
      status = ReportStatus.valueOf(stRaw);
    } catch (Exception ignored) {
      status = ReportStatus.OPEN;
    }
    return new ReportEntry(
        String.valueOf(rs.getLong("id")),
        rs.getString("reporter"),
        rs.getString("reporter_uuid"),
        rs.getString("target"),
        rs.getString("target_uuid"),
        rs.getString("reason"),
        rs.getString("timestamp"),
        status,
        nullToEmpty(rs.getString("deleted_at")),
        nullToEmpty(rs.getString("handler")),
        nullToEmpty(rs.getString("handler_uuid")),
        nullToEmpty(rs.getString("claimed_at")),
        rs.getBoolean("reward_granted"),
        nullToEmpty(rs.getString("reporter_location")),
        nullToEmpty(rs.getString("target_location")));
  }

  private String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  /**
   * Null, non-numeric or out-of-range text gives 0. For example, "12" gives 12 and "abc" gives 0,
   * and callers reject both 0 and negatives such as "-5" through their rid <= 0 checks.
   */
  private long parseLongSafe(String s) {
    try {
      return Long.parseLong(s);
    } catch (Exception ignored) {
      return 0L;
    }
  }

  /**
   * Blank strings, not only null, are replaced, so a name of spaces is stored as the fallback.
   */
  private String safe(String s, String fallback) {
    return s == null || s.isBlank() ? fallback : s;
  }
}
