/*
 * Moves a player to another registered server. It first looks the target up by name in the
 * database, then probes it over TCP, then checks the client's protocol with ViaVersion. Only when
 * all of these pass does it write two cookies and issue the transfer. The cookies are the origin
 * server name under "vaaticon:source", which PlayerJoinListener reads back, and a hex HMAC-SHA256
 * of "player:origin" under "vaaticon:auth".
 */
package ovh.vaatigames.vaaticon.managers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;

import ovh.vaatigames.vaaticon.Vaaticon;
import ovh.vaatigames.vaaticon.models.ServerInfo;
import ovh.vaatigames.vaaticon.utils.ServerChecker;
import ovh.vaatigames.vaaticon.utils.VaatiLogger;
import ovh.vaatigames.vaaticon.utils.VersionChecker;

public class TransferManager {
    private final Vaaticon plugin;
    
    public TransferManager(Vaaticon plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true only once the transfer call has been issued. Every false return is preceded by
     * a red chat message to the player.
     */
    public boolean transferPlayer(Player player, String serverName, ServerInfo origin) {
        // Receupero delle info del server
        ServerInfo targetServer = plugin.getDatabaseManager().getServerInfo(serverName);
        
        if (targetServer == null) {
            player.sendMessage("§cServer " + serverName + " not found!");
            return false;
        }
        
        // Se il servr Ergo è su
        if (!ServerChecker.isReachable(targetServer)) {
            player.sendMessage("§cServer " + serverName + " is offline!");
            return false;
        }
        
        // Controllo versione con ViaVersion
        if (!VersionChecker.canJoin(player, targetServer)) {
            player.sendMessage("§cYour version is not compatible with this server!");
            return false;
        }
        
        // Tentativo redirect server
        return sendPlayerToServer(player, targetServer, origin);
    }
    
    /**
     * Both cookies are stored before transfer so the client holds them when it connects to the
     * target.
     */
    private boolean sendPlayerToServer(Player player, ServerInfo server, ServerInfo origin) {
        try {
            VaatiLogger.debug("Writed Cookie: " + origin.getName(),  "cookies");
            VaatiLogger.debug("Writed Bytes: " + Arrays.toString(origin.getName().getBytes()),  "cookies");

            player.storeCookie(
                    NamespacedKey.fromString("vaaticon:source"),
                    origin.getName().getBytes()
                );
            // The client can read its cookies, so it gets an HMAC of its name and origin under the
            // shared key, never the key itself. An empty key stays an empty cookie.
            byte[] authKey = Vaaticon.getInstance().getConfigManager().getAuthKey().getBytes(StandardCharsets.UTF_8);
            // With no key configured, the auth cookie is still written, as a zero-length array.
            byte[] auth = new byte[0];
            if (authKey.length > 0) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(authKey, "HmacSHA256"));
                // For a player "p1" coming from origin "lobby", the MAC input is the UTF-8 bytes
                // of "p1:lobby".
                byte[] message = (player.getName() + ":" + origin.getName()).getBytes(StandardCharsets.UTF_8);
                // The 32-byte MAC becomes 64 lowercase hex characters, stored as their UTF-8
                // bytes.
                auth = HexFormat.of().formatHex(mac.doFinal(message)).getBytes(StandardCharsets.UTF_8);
            }
            player.storeCookie(
                NamespacedKey.fromString("vaaticon:auth"),
                auth
            );

            player.transfer(server.getIp(), server.getPort());
            
            return true;
            
        } catch (Exception e) {
            // Any exception from the cookie writes, the MAC setup or the transfer lands here, so
            // the method never throws.
            VaatiLogger.error("Failed to transfer " + player.getName() + " to " + server.getName() + ": " + e);
            player.sendMessage("§cTransfer to " + server.getName() + " failed!");
            return false;
        }
    }
}
