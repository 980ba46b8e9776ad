/*
 * Holds one server's database entry: its name, the protocol numbers it accepts, its address and
 * port, whether it runs ViaVersion, and its last update time. TransferManager uses the name and
 * address, and VersionChecker tests the version set. The fields are final, but getters hand out
 * the stored Set and Timestamp references themselves.
 */
package ovh.vaatigames.vaaticon.models;

import java.sql.Timestamp;
import java.util.Set;

public class ServerInfo {
    private final String name;
    /**
     * Protocol version numbers this server accepts; a player joins only when their exact number is
     * in this set.
     */
    private final Set<Integer> version;
    private final String ip;
    private final int port;
    private final boolean hasViaVersion;
    private final Timestamp lastUpdate;
    
    public ServerInfo(String name, Set<Integer> version, String ip, int port, boolean hasViaVersion, Timestamp lastUpdate) {
        this.name = name;
        this.version = version;
        this.ip = ip;
        this.port = port;
        this.hasViaVersion = hasViaVersion;
        this.lastUpdate = lastUpdate;
    }
    
    public String getName() { return name; }
    public Set<Integer> getVersion() { return version; }
    public String getIp() { return ip; }
    public int getPort() { return port; }
    public boolean hasViaVersion() { return hasViaVersion; }
    public Timestamp getLastUpdate() { return lastUpdate; }
}
