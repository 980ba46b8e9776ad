/*
 * Treats a server as up when a plain TCP connection to its address and port opens within one
 * second. The socket is closed right away by try-with-resources. Any IOException, including a
 * timeout or a refused connection, counts as offline.
 */
package ovh.vaatigames.vaaticon.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import ovh.vaatigames.vaaticon.models.ServerInfo;

public class ServerChecker {
    
    public static boolean isReachable(ServerInfo server) {
        try (Socket socket = new Socket()) {
            VaatiLogger.debug(server.getIp()+server.getPort(), "status");
            socket.connect(new InetSocketAddress(server.getIp(), server.getPort()), 1000);
            return true;
        } catch (IOException e) {
            VaatiLogger.debug(server.getIp()+server.getPort() +" Expeted "+ e, "status");
            return false;
        }
    }
    
}
