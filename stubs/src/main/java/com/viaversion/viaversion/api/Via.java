// Stand-in for the ViaVersion API: the host hands in the ViaAPI at start.
package com.viaversion.viaversion.api;

public final class Via {
    private static ViaAPI<?> api;

    private Via() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ViaAPI<T> getAPI() {
        return (ViaAPI<T>) api;
    }

    public static void init(ViaAPI<?> viaAPI) {
        api = viaAPI;
    }
}
