/*
 * Opens a HikariCP pool to a MySQL database described by the plugin config and creates the report
 * and pending-reward tables on it. fromConfig builds the JDBC URL and credentials. init builds the
 * pool and runs the schema statements, and it must run before any work, because createConnection
 * throws while the pool field is null. Callers then pass lambdas to withConnection,
 * withConnectionVoid or withTransaction. Each of these borrows a pooled connection, returns it
 * when done, and logs any error instead of throwing it. init and close are synchronized; the pool
 * field is volatile so unsynchronized readers see the pool that was swapped in.
 */
package dev.lanvedor.playerreport.storage.sql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.lanvedor.playerreport.storage.StorageType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.bukkit.plugin.java.JavaPlugin;

public final class Database {
    private final JavaPlugin plugin;
    private final StorageType type;
    private final String jdbcUrl;
    private final Properties props;

    /**
     * Replaced only inside synchronized init and close, but read without the lock by
     * createConnection.
     */
    private volatile HikariDataSource dataSource;
    private volatile boolean initialized = false;

    public Database(JavaPlugin plugin, StorageType type, String jdbcUrl, Properties props) {
        this.plugin = plugin;
        this.type = type;
        this.jdbcUrl = jdbcUrl;
        this.props = props;
    }

    public static Database fromConfig(JavaPlugin plugin, StorageType type) {
        String host = plugin.getConfig().getString("storage.mysql.host", "127.0.0.1");
        int port = plugin.getConfig().getInt("storage.mysql.port", 3306);
        String db = plugin.getConfig().getString("storage.mysql.database", "playerreport");
        String user = plugin.getConfig().getString("storage.mysql.username", "root");
        String pass = plugin.getConfig().getString("storage.mysql.password", "");
        String params = plugin.getConfig().getString("storage.mysql.params", "useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC");

        String url = "jdbc:mysql://" + host + ":" + port + "/" + db + (params != null && !params.isBlank() ? ("?" + params) : "");
        Properties p = new Properties();
        // Properties rejects null values, so a missing username or password becomes an empty
        // string.
        p.setProperty("user", user == null ? "" : user);
        p.setProperty("password", pass == null ? "" : pass);
        return new Database(plugin, type, url, p);
    }

    public StorageType type() {
        return type;
    }

    public synchronized void init() {
        // Returns early only when the pool is still open. After close, or on the first call, the
        // pool is rebuilt and the schema statements run again.
        if (initialized && dataSource != null && !dataSource.isClosed()) return;
        initDataSource();

        withConnectionVoid(c -> {
            try (var st = c.createStatement()) {
                // Every column is NOT NULL, so inserts must supply all of them. Because of IF NOT
                // EXISTS, an existing table is left as it is, whatever columns it has.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pr_reports (" +
                        "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY," +
                        "reporter VARCHAR(64) NOT NULL," +
                        "reporter_uuid VARCHAR(36) NOT NULL," +
                        "target VARCHAR(64) NOT NULL," +
                        "target_uuid VARCHAR(36) NOT NULL," +
                        "reason TEXT NOT NULL," +
                        "timestamp VARCHAR(64) NOT NULL," +
                        "status VARCHAR(32) NOT NULL," +
                        "deleted_at VARCHAR(64) NOT NULL," +
                        "handler VARCHAR(64) NOT NULL," +
                        "handler_uuid VARCHAR(36) NOT NULL," +
                        "claimed_at VARCHAR(64) NOT NULL," +
                        "reward_granted BOOLEAN NOT NULL," +
                        "reporter_location TEXT NOT NULL," +
                        "target_location TEXT NOT NULL)");

                // item is the only nullable column; command rewards leave it null.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pr_pending_rewards (" +
                        "id BIGINT AUTO_INCREMENT PRIMARY KEY," +
                        "player_uuid VARCHAR(36) NOT NULL," +
                        "type VARCHAR(32) NOT NULL," +
                        "command TEXT NOT NULL," +
                        "item LONGBLOB)");
            }
        });

        // Best-effort indexes; failures (e.g. an index that already exists) are ignored.
        withConnectionVoid(c -> {
            // Every index gets its own try inside createIndexMysql, so one failure does not stop
            // the later ones.
            try (var st = c.createStatement()) {
                createIndexMysql(st, "pr_player_idx", "pr_pending_rewards", "player_uuid");
                createIndexMysql(st, "pr_reports_status_idx", "pr_reports", "status");
                createIndexMysql(st, "pr_reports_reporter_uuid_idx", "pr_reports", "reporter_uuid");
                createIndexMysql(st, "pr_reports_target_uuid_idx", "pr_reports", "target_uuid");
                createIndexMysql(st, "pr_reports_handler_uuid_idx", "pr_reports", "handler_uuid");
            }
        });

        // withConnectionVoid logs instead of throwing, so this flag is set even if a schema
        // statement failed, and later init calls return early while the pool stays open.
        initialized = true;
    }

    /**
     * An exception from borrowing, from the work or from closing the connection yields the
     * fallback. Only the message is logged.
     */
    public <T> T withConnection(SqlWork<T> work, T fallback) {
        try (Connection c = createConnection()) {
            return work.run(c);
        } catch (Exception e) {
            plugin.getLogger().severe("DB error (" + type + "): " + e.getMessage());
            return fallback;
        }
    }

    public void withConnectionVoid(SqlWorkVoid work) {
        try (Connection c = createConnection()) {
            work.run(c);
        } catch (Exception e) {
            plugin.getLogger().severe("DB error (" + type + "): " + e.getMessage());
        }
    }

    /**
     * Runs work with autocommit off and commits when it returns normally. Any exception rolls back
     * and yields the fallback. Work that rolls back by itself and then returns normally still
     * reaches commit, which then has nothing to write.
     */
    public <T> T withTransaction(SqlWork<T> work, T fallback) {
        try (Connection c = createConnection()) {
            boolean oldAutoCommit = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (Exception ex) {
                try {
                    c.rollback();
                } catch (SQLException rollbackEx) {
                    plugin.getLogger().severe("DB rollback error (" + type + "): " + rollbackEx.getMessage());
                }
                plugin.getLogger().severe("DB transaction error (" + type + "): " + ex.getMessage());
                return fallback;
            } finally {
                try {
                    // Restores the connection's earlier mode before it goes back to the pool, so
                    // later borrowers are not left in manual-commit mode.
                    c.setAutoCommit(oldAutoCommit);
                } catch (SQLException ignored) {}
            }
        } catch (Exception e) {
            plugin.getLogger().severe("DB error (" + type + "): " + e.getMessage());
            return fallback;
        }
    }

    public synchronized void close() {
        // The flag is cleared first, so the next init rebuilds the pool even if closing it throws.
        initialized = false;
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception ignored) {}
            dataSource = null;
        }
    }

    private void initDataSource() {
        // Called only from synchronized init. close is reentrant on the same lock and shuts any
        // old pool before it is replaced.
        close();

        HikariConfig cfg = new HikariConfig();
        cfg.setJdbcUrl(jdbcUrl);
        if (props != null) {
            // Each property goes to the driver as a data-source property. user and password are
            // also set as Hikari's own credentials.
            for (String key : props.stringPropertyNames()) {
                cfg.addDataSourceProperty(key, props.getProperty(key));
            }
            String user = props.getProperty("user");
            String password = props.getProperty("password");
            if (user != null) cfg.setUsername(user);
            if (password != null) cfg.setPassword(password);
        }

        // Config values are floored, not rejected: maximumPoolSize 2 becomes 4, minimumIdle 0
        // becomes 1, and timeouts below 1000, 10000 and 30000 ms are raised to those values.
        cfg.setMaximumPoolSize(Math.max(4, plugin.getConfig().getInt("storage.mysql.pool.maximumPoolSize", 10)));
        cfg.setMinimumIdle(Math.max(1, plugin.getConfig().getInt("storage.mysql.pool.minimumIdle", 2)));
        cfg.setConnectionTimeout(Math.max(1000, plugin.getConfig().getLong("storage.mysql.pool.connectionTimeoutMs", 10000L)));
        cfg.setIdleTimeout(Math.max(10000, plugin.getConfig().getLong("storage.mysql.pool.idleTimeoutMs", 600000L)));
        cfg.setMaxLifetime(Math.max(30000, plugin.getConfig().getLong("storage.mysql.pool.maxLifetimeMs", 1800000L)));
        cfg.setPoolName("PlayerReport-MySQL");
        dataSource = new HikariDataSource(cfg);
    }

    private Connection createConnection() throws SQLException {
        // Reads the volatile field once, so a concurrent close between the null check and
        // getConnection cannot cause a NullPointerException.
        DataSource ds = dataSource;
        if (ds == null) throw new SQLException("Data source not initialized");
        return ds.getConnection();
    }

    private void createIndexMysql(Statement st, String indexName, String table, String column) {
        try {
            // Names are joined into the SQL text unquoted; this class passes only fixed names. Any
            // SQLException is dropped, not just one for an existing index.
            st.executeUpdate("CREATE INDEX " + indexName + " ON " + table + " (" + column + ")");
        } catch (SQLException ignored) {
            // Index may already exist.
        }
    }

    /**
     * Lets lambdas throw checked exceptions, which the helpers above catch and log.
     */
    @FunctionalInterface
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    @FunctionalInterface
    public interface SqlWorkVoid {
        void run(Connection connection) throws Exception;
    }
}
