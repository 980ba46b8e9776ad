package ovh.vaatigames.vaaticon.managers;

import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // Writes the default config.yml when the data folder has none, then reads the file from disk.
    public void loadConfig() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
    }

    public String getServerName() {
        return plugin.getConfig().getString("server.name", "lobby");
    }

    public String getServerIp() {
        return plugin.getConfig().getString("server.ip", "127.0.0.1");
    }

    public int getServerPort() {
        return plugin.getConfig().getInt("server.port", 25565);
    }

    // Never null: the transfer signs the vaaticon:auth cookie with it.
    public String getAuthKey() {
        return plugin.getConfig().getString("auth-key", "");
    }

    public boolean isDebugKeyEnabled(String debugKey) {
        return plugin.getConfig().getBoolean("debug." + debugKey, false);
    }
}
