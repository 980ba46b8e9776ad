// Stand-in for the Bukkit API: a plug-in, as the host's calls take it.
package org.bukkit.plugin;

public interface Plugin {
}
