// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.command;

public abstract class Command {
}
