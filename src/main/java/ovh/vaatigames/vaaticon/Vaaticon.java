/*
 * Starts the plug-in: onEnable loads config.yml, opens the database through
 * DatabaseManager.createDatabase, writes this server's own row to the shared servers table, and
 * then registers the qreaconnector command and the join listener. The row's name, address and port
 * come from the config, so the config is loaded first. The static instance and ownServer are set
 * only in onEnable, so getInstance and getOwnServer return null until it has run.
 */
package ovh.vaatigames.vaaticon;

import org.bukkit.plugin.java.JavaPlugin;

import ovh.vaatigames.vaaticon.commands.QReaConnectorCommand;
import ovh.vaatigames.vaaticon.database.DatabaseManager;
import ovh.vaatigames.vaaticon.listeners.PlayerJoinListener;
import ovh.vaatigames.vaaticon.managers.ConfigManager;
import ovh.vaatigames.vaaticon.managers.TransferManager;
import ovh.vaatigames.vaaticon.models.ServerInfo;
import ovh.vaatigames.vaaticon.utils.VaatiLogger;
import ovh.vaatigames.vaaticon.utils.VersionChecker;

public class Vaaticon extends JavaPlugin {
    private static Vaaticon instance;
    private static ServerInfo ownServer;
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private TransferManager transferManager;

    @Override
    public void onEnable() {
        // Set before anything else, so getInstance already answers while the rest of onEnable
        // runs.
        instance = this;
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        databaseManager = DatabaseManager.createDatabase(this);
        databaseManager.initialize();
        transferManager = new TransferManager(this);

        // This server's own row, as the other servers of the network read it.
        ownServer = new ServerInfo(
            configManager.getServerName(),
            VersionChecker.getCompatibleVersions(),
            configManager.getServerIp(),
            configManager.getServerPort(),
            getServer().getPluginManager().isPluginEnabled("ViaVersion"),
            null
        );
        // Rows are keyed by name, so a restart replaces this server's row instead of adding one.
        // The ViaVersion flag is read once, here.
        databaseManager.updateServerInfo(ownServer.getName(), ownServer.getVersion(), ownServer.getIp(),
            ownServer.getPort(), ownServer.hasViaVersion());

        QReaConnectorCommand command = new QReaConnectorCommand(this);
        // getCommand gives null when plugin.yml declares no qreaconnector command, and then this
        // line throws.
        getCommand("qreaconnector").setExecutor(command);
        getCommand("qreaconnector").setTabCompleter(command);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(), this);
        VaatiLogger.log("Enabled as " + ownServer.getName());
    }

    public static Vaaticon getInstance() {
        return instance;
    }

    public static ServerInfo getOwnServer() {
        return ownServer;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public TransferManager getTransferManager() {
        return transferManager;
    }
}
