// Stand-in for the ViaVersion API.
package com.viaversion.viaversion.api;

import java.util.SortedSet;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public interface ViaAPI<T> {
    /** The protocol the player's client joined with. */
    int getPlayerVersion(T player);

    /** The client protocols this server accepts. */
    SortedSet<ProtocolVersion> getSupportedProtocolVersions();
}
