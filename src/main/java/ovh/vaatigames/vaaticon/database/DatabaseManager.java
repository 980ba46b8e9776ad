/*
 * Defines the storage calls the plugin makes for server rows and picks the backend from config.
 * Callers get an instance from createDatabase and must call initialize before any query.
 */
package ovh.vaatigames.vaaticon.database;

import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

import ovh.vaatigames.vaaticon.models.ServerInfo;

public abstract class DatabaseManager {
    protected final JavaPlugin plugin;
    
    protected DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    public static DatabaseManager createDatabase(JavaPlugin plugin) {
        // Only "mysql", in any letter case, selects MySQL. A missing key, "sqlite" or any other
        // value such as "postgres" gives SQLite.
        String dbType = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();
        
        return dbType.equals("mysql") ? new MySQLManager(plugin) : new SQLiteManager(plugin);
    }
    
    public abstract void initialize();
    public abstract void updateServerInfo(String serverName, Set<Integer> version, String ip, int port, boolean hasViaVersion);
    public abstract ServerInfo getServerInfo(String serverName);
    public abstract List<ServerInfo> getAllServers();
}
