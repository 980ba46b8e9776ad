// Stand-in for the Bukkit API: a task handed to the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
