/*
 * Decides whether a player's client protocol is among the numbers listed for a server, reading the
 * player's number through the ViaVersion API. It can also list the protocols that ViaVersion
 * supports on this server as a sorted set of plain integers.
 */
package ovh.vaatigames.vaaticon.utils;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.bukkit.entity.Player;

import ovh.vaatigames.vaaticon.models.ServerInfo;

public class VersionChecker {
    
    /**
     * Matching is exact: a server listing {763, 764} rejects a client on protocol 765.
     */
    public static boolean canJoin(Player player, ServerInfo server) {
        Set<Integer> compatibleVersions = server.getVersion();

        //get player version using viaversion
        
        Integer playerVersion = getPlayerVersion(player);
        VaatiLogger.debug("Compatible Versions: " + compatibleVersions.toString(), "version");
        VaatiLogger.debug("Player Version: " + playerVersion, "version");

        return compatibleVersions.contains(playerVersion);


    }
    
    public static Integer getPlayerVersion(Player player) {
        return Via.getAPI().getPlayerVersion(player);
    }

    public static Set<Integer> getCompatibleVersions(){ 
        return extractProtocolNumbers(Via.getAPI().getSupportedProtocolVersions());
    }

    /**
     * Maps each ProtocolVersion to its numeric id. The TreeSet drops duplicates and keeps
     * ascending order, so versions with ids 763 and 47 give [47, 763].
     */
    public static Set<Integer> extractProtocolNumbers(SortedSet<ProtocolVersion> protocolVersions) {
        SortedSet<Integer> sortedSet = new TreeSet<>();
        for (ProtocolVersion element : protocolVersions) {
            sortedSet.add(element.getVersion());
        }
        return sortedSet;
    }
}
