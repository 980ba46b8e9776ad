// Stand-in for the Bukkit API: a namespace:key pair, as cookies are named.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    /** "namespace:key", or "key" in the minecraft namespace. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", string)
            : new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
