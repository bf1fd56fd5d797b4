// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
