// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
