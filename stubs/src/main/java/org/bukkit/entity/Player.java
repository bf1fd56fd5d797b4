// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    boolean hasPermission(String permission);
}
