/*
 * Handles the admin command and its tab completion: the sender must hold the qreaconnector.admin
 * permission, then the first argument, matched case-insensitively, picks an action. Reload and the
 * version lookups answer at once on the calling thread. The list action instead hands listServers
 * to the scheduler, which reads every row from the plugin's database manager and checks each
 * server before printing that server's block. onTabComplete offers the same five subcommand names.
 */
package ovh.vaatigames.vaaticon.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import ovh.vaatigames.vaaticon.Vaaticon;
import ovh.vaatigames.vaaticon.models.ServerInfo;
import ovh.vaatigames.vaaticon.utils.ServerChecker;
import ovh.vaatigames.vaaticon.utils.VaatiLogger;
import ovh.vaatigames.vaaticon.utils.VersionChecker;

public class QReaConnectorCommand implements CommandExecutor, TabCompleter {
    
    private final Vaaticon plugin;
    
    public QReaConnectorCommand(Vaaticon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before the argument count, so even the help text needs the permission.
        // Returning true here, as on every path, keeps Bukkit from printing the command's usage
        // line.
        if (!sender.hasPermission("qreaconnector.admin")) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 0) {
            sender.sendMessage("§6VaatiCon §7- §fVersion " + plugin.getDescription().getVersion());
            sender.sendMessage("§7/qreaconnector reload §f- Reload the configuration");
            sender.sendMessage("§7/qreaconnector list §f- List all available servers");
            return true;
        }
        
        // Lower-casing lets "LIST" or "List" reach the same case; any name not matched falls to
        // the default branch and gets its own message.
        switch (args[0].toLowerCase()) {
            case "reload":
                plugin.getConfigManager().loadConfig();
                sender.sendMessage("§aConfiguration reloaded!");
                break;
                
            case "list":
                // The database query and the socket checks block, so they run off the server thread.
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> listServers(sender));
                break;

            case "ownversion":
                // The pattern binds player only when the sender is a real player. The console or a
                // command block takes the else branch, since the lookup is passed a Player.
                if( sender instanceof Player player) {
                    sender.sendMessage("§a" + VersionChecker.getPlayerVersion(player));
                }else {
                    sender.sendMessage("§cThis command can only be used by players!");
                }
                break;
            case "serverversion":
                sender.sendMessage("§a" + VersionChecker.getCompatibleVersions());
                break;

            case "selfcheck":
                if( sender instanceof Player player) {
                    // The player is compared against the server that Vaaticon.getOwnServer()
                    // returns, and the result is printed as text.
                    sender.sendMessage("§a" + VersionChecker.canJoin(player,Vaaticon.getOwnServer()));
                }else {
                    sender.sendMessage("§cThis command can only be used by players!");
                }
                break;
            default:
                sender.sendMessage("§cUnknown subcommand. Use /qreaconnector for help.");
                break;
        }
        
        return true;
    }
    
    /**
     * This runs on an asynchronous scheduler thread, so every message here is sent from off the
     * main thread. With the shown database managers, a failed query also returns an empty list, so
     * that case prints the same "no servers" line.
     */
    private void listServers(CommandSender sender) {
        List<ServerInfo> servers = plugin.getDatabaseManager().getAllServers();
        
        if (servers.isEmpty()) {
            sender.sendMessage("§cNo servers found in the database!");
            return;
        }
        
        sender.sendMessage("§6§lAvailable Servers:");
        sender.sendMessage("§7§m----------------------------------------");
        
        for (ServerInfo server : servers) {
            VaatiLogger.debug(server.getName(),"status");
            VaatiLogger.debug(server.getIp(),"status");
            VaatiLogger.debug(server.getVersion().toString(),"status");
            // Runs one reachability check per server, on the scheduler's asynchronous thread, before
            // that server's lines are sent.
            boolean isOnline = ServerChecker.isReachable(server);
            String status = isOnline ? "§aONLINE" : "§cOFFLINE";
            
            sender.sendMessage(String.format("§6%s §7- %s", server.getName(), status));
            sender.sendMessage(String.format("§7└ Version: §f%s", server.getVersion()));
            sender.sendMessage(String.format("§7└ Address: §f%s:%d", server.getIp(), server.getPort()));
            sender.sendMessage(String.format("§7└ ViaVersion: §f%s", server.hasViaVersion() ? "Yes" : "No"));
            sender.sendMessage("§7§m----------------------------------------");
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix match. For example, "s" yields
        // serverversion and selfcheck, an empty argument yields all five, and any later argument
        // yields an empty list.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            List<String> commands = Arrays.asList("reload", "list", "ownversion", "serverversion", "selfcheck");
            for (String cmd : commands) {
                if (cmd.startsWith(args[0].toLowerCase())) {
                    completions.add(cmd);
                }
            }
            return completions;
        }
        return new ArrayList<>();
    }
}
