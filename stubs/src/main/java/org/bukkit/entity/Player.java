// Stand-in for the Paper API (1.20.5+): a player, with cookies and transfer.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    /** Completes with null when the client holds no such cookie. */
    CompletableFuture<byte[]> retrieveCookie(NamespacedKey key);

    void storeCookie(NamespacedKey key, byte[] value);

    void transfer(String host, int port);
}
