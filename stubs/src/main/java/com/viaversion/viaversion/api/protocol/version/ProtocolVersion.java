// Stand-in for the ViaVersion API: a client protocol, known here by its number alone, which is
// also its name.
package com.viaversion.viaversion.api.protocol.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtocolVersion implements Comparable<ProtocolVersion> {
    private static final Map<String, ProtocolVersion> REGISTERED = new ConcurrentHashMap<>();
    private final int version;

    private ProtocolVersion(int version) {
        this.version = version;
    }

    public static ProtocolVersion register(int version) {
        return REGISTERED.computeIfAbsent(String.valueOf(version), name -> new ProtocolVersion(version));
    }

    /** The registered version of that name, or null. */
    public static ProtocolVersion getClosest(String name) {
        return REGISTERED.get(name.trim());
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(version, other.version);
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }
}
