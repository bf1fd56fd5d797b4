// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    void disablePlugin(JavaPlugin plugin);
}
