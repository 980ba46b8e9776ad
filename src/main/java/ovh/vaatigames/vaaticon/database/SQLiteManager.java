/*
 * Stores the same servers table as the MySQL backend, but in a database.db file inside the
 * plugin's data folder, over one JDBC connection that initialize opens. Versions go through
 * ObjectDB.join on write and ObjectDB.decode on read. Failures are logged and turn into silent
 * updates, null lookups or partial lists. Because SQLite has no ON UPDATE clause for columns, the
 * upsert writes last_update itself.
 */
package ovh.vaatigames.vaaticon.database;

import java.io.File;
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

public class SQLiteManager extends DatabaseManager {
    private Connection connection;
    private final String dbFile;

    public SQLiteManager(JavaPlugin plugin) {
        super(plugin);
        // The path is made absolute so the JDBC URL does not depend on the server's working
        // directory.
        this.dbFile = new File(plugin.getDataFolder(), "database.db").getAbsolutePath();
    }

    @Override
    public void initialize() {
        try {
            Class.forName("org.sqlite.JDBC");
            // The SQLite driver creates the file when it does not exist yet.
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            createTables();
        } catch (Exception e) {
            // A failure is only logged. The connection then stays unset, and the other methods fail
            // as on an SQL error.
            plugin.getLogger().severe("Failed to initialize SQLite database: " + e.getMessage());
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
        try (Statement stmt = connection.createStatement()) {
            // SQLite does not enforce the VARCHAR lengths, so longer version text is stored whole.
            stmt.execute("CREATE TABLE IF NOT EXISTS servers (" +
                        "name VARCHAR(64) PRIMARY KEY," +
                        "version VARCHAR(1024)," +
                        "ip VARCHAR(45)," +
                        "port INTEGER," +
                        "has_via_version BOOLEAN," +
                        "last_update TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }

    @Override
    public void updateServerInfo(String serverName, Set<Integer> version, String ip, int port, boolean hasViaVersion) {
        String textVersion = ObjectDB.join(version);
        VaatiLogger.debug("rawVersion " + version, "db");
        VaatiLogger.debug("textVersion " + textVersion, "db");

        // INSERT OR REPLACE deletes a row with the same name and inserts a fresh one. All six
        // columns are listed so that none falls back to a default, and last_update is refreshed on
        // every call even when nothing else changed.
        String sql = "INSERT OR REPLACE INTO servers (name, version, ip, port, has_via_version, last_update) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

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
        // Null covers both a missing row and a failed query.
        return null;
    }

    @Override
    public List<ServerInfo> getAllServers() {
        List<ServerInfo> servers = new ArrayList<>();
        String sql = "SELECT * FROM servers";
        try (Statement stmt = connection().createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            // If a read fails partway, the catch logs it and the rows already added are still
            // returned.
            while (rs.next()) {
                VaatiLogger.debug("rawVersion " + rs.getString("version"), "db");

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
