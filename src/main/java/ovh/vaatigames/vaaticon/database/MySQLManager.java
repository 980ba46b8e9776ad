/*
 * Keeps one row per server name in a MySQL servers table over a single JDBC connection, which
 * initialize opens and each later call reuses. The version set is stored as text made by
 * ObjectDB.join and is turned back into a set by ObjectDB.decode on every read. Errors are logged
 * rather than thrown, so updates fail silently, single lookups return null and list reads return
 * what was read so far. Call initialize once after construction and before any other method.
 */
package ovh.vaatigames.vaaticon.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

import ovh.vaatigames.vaaticon.models.ServerInfo;
import ovh.vaatigames.vaaticon.utils.ObjectDB;
import ovh.vaatigames.vaaticon.utils.VaatiLogger;

public class MySQLManager extends DatabaseManager {
    private Connection connection;
    /**
     * The connection settings are read once, in the constructor. A later config reload does not
     * change them for this instance.
     */
    private final String host;
    private final String database;
    private final String username;
    private final String password;
    private final int port;

    public MySQLManager(JavaPlugin plugin) {
        super(plugin);
        this.host = plugin.getConfig().getString("database.mysql.host", "localhost");
        this.database = plugin.getConfig().getString("database.mysql.database", "qreaconnector");
        this.username = plugin.getConfig().getString("database.mysql.username", "root");
        this.password = plugin.getConfig().getString("database.mysql.password", "");
        this.port = plugin.getConfig().getInt("database.mysql.port", 3306);
    }

    @Override
    public void initialize() {
        try {
            // A missing driver class throws here and lands in the generic catch below, so the
            // connection stays null.
            Class.forName("com.mysql.jdbc.Driver");
            this.connection = DriverManager.getConnection(
                "jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database,
                this.username,
                this.password
            );
            createTables();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize MySQL database: " + e.getMessage());
        }
    }

    // Without an open connection each query fails as on an SQL error: logged, then null or empty.
    private Connection connection() throws SQLException {
        if (connection == null) {
            throw new SQLException("not connected");
        }
        return connection;
    }

    private void createTables() {
        // This uses the field directly because it is only called right after the connection is
        // assigned.
        try (Statement stmt = connection.createStatement()) {
            // The name primary key is the key that the upsert's ON DUPLICATE KEY clause hits. The
            // ON UPDATE clause lets MySQL refresh last_update itself, so the insert never sets it.
            stmt.execute("CREATE TABLE IF NOT EXISTS servers (" +
                        "name VARCHAR(64) PRIMARY KEY," +
                        "version VARCHAR(1024)," +
                        "ip VARCHAR(45)," +
                        "port INTEGER," +
                        "has_via_version BOOLEAN," +
                        "last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }

    @Override
    public void updateServerInfo(String serverName, Set<Integer> version, String ip, int port, boolean hasViaVersion) {
        // The joined text must fit the 1024-character version column.
        String textVersion = ObjectDB.join(version);
        VaatiLogger.debug("DB Version Text: " + version, "db");

        // For an existing name this overwrites the four data columns. If all new values equal the
        // stored ones, MySQL leaves the row unchanged, and last_update keeps its old time.
        String sql = "INSERT INTO servers (name, version, ip, port, has_via_version) " +
                    "VALUES (?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE version = VALUES(version), " +
                    "ip = VALUES(ip), port = VALUES(port), has_via_version = VALUES(has_via_version)";

        try (PreparedStatement pstmt = connection().prepareStatement(sql)) {
            pstmt.setString(1, serverName);
            pstmt.setString(2, textVersion);
            pstmt.setString(3, ip);
            pstmt.setInt(4, port);
            pstmt.setBoolean(5, hasViaVersion);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to update server info: " + e.getMessage());
        }
    }

    @Override
    public ServerInfo getServerInfo(String serverName) {
        String sql = "SELECT * FROM servers WHERE name = ?";
        try (PreparedStatement pstmt = connection().prepareStatement(sql)) {
            pstmt.setString(1, serverName);
            // Because name is the primary key, at most one row can match.
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                VaatiLogger.debug("rawVersion " + rs.getString("version"), "db");
                return new ServerInfo(
                    rs.getString("name"),
                    ObjectDB.decode(rs.getString("version")),
                    rs.getString("ip"),
                    rs.getInt("port"),
                    rs.getBoolean("has_via_version"),
                    rs.getTimestamp("last_update")
                );
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get server info: " + e.getMessage());
        }
        // Null covers both a missing row and a failed query, so callers cannot tell them apart.
        return null;
    }

    @Override
    public List<ServerInfo> getAllServers() {
        List<ServerInfo> servers = new ArrayList<>();
        String sql = "SELECT * FROM servers";
        try (Statement stmt = connection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // Each row is mapped exactly as in getServerInfo. If a read fails partway, the catch
            // logs it and the rows already added are still returned.
            while (rs.next()) {
                VaatiLogger.debug("rawVersion" + rs.getString("version"), "db");
                servers.add(new ServerInfo(
                    rs.getString("name"),
                    ObjectDB.decode(rs.getString("version")),
                    rs.getString("ip"),
                    rs.getInt("port"),
                    rs.getBoolean("has_via_version"),
                    rs.getTimestamp("last_update")

                ));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to get servers list: " + e.getMessage());
        }
        return servers;
    }
}
