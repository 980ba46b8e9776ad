/*
 * On join, asks the client asynchronously for the "vaaticon:source" cookie and logs where the
 * player came from. TransferManager writes that cookie before sending a player on. The log lines
 * appear only under the "cookies" and "join" debug keys. A failed retrieval is logged as an error.
 */
package ovh.vaatigames.vaaticon.listeners;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import ovh.vaatigames.vaaticon.utils.VaatiLogger;

public class PlayerJoinListener implements Listener {
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // retrieveCookie returns a future that completes later, so the handler returns without
        // holding up the join.
        CompletableFuture<byte[]> cookieFuture = player.retrieveCookie(
            NamespacedKey.fromString("vaaticon:source")
        );
        
        cookieFuture.thenAccept(sourceServer -> {
                // A null payload means the client sent no cookie, and nothing is logged.
                if (sourceServer != null) {
                    String sourceServerString = new String(sourceServer, StandardCharsets.UTF_8);
                    VaatiLogger.debug("Receved Bytes:" + Arrays.toString(sourceServer), "cookies");
                    VaatiLogger.debug("Receved String:" + sourceServerString , "cookies");
                    // Both the literal text "null" and an empty payload count as a connection from
                    // outside Vaaticon; any other text is treated as the origin server's name.
                    if (sourceServerString.equals("null") || sourceServerString.isEmpty()) {
                        VaatiLogger.debug(
                            String.format("Player %s connected out of Vaaticon", player.getName()),
                            "join"
                        );
                    } else {
                        VaatiLogger.debug(
                        String.format("Player %s connected from server: %s", 
                            player.getName(), sourceServerString),
                        "join"
                        );
                    }
                }

            }).exceptionally(throwable -> {
                // exceptionally catches a failed retrieval or an exception thrown in the callback
                // above. It returns null so the future still completes.
                VaatiLogger.error(
                    String.format("Failed to retrieve source server for player %s: %s", player.getName(), throwable.getMessage())
                );
                return null;
            });
    }
    
}
