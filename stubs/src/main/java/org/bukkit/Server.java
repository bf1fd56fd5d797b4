// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
}
