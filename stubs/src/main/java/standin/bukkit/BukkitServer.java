// Stand-in for a Bukkit server (none can be had here): it loads one plug-in jar, holds players
// typed in at its console, and prints what each of them and the console is sent.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class BukkitServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = message -> System.out.println("[console] " + message);

    public BukkitServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Usage: BukkitServer PLUGIN.jar, in the server's folder; then console lines, as run() takes. */
    public static void main(String[] args) throws Exception {
        BukkitServer server = new BukkitServer(new File("plugins"));
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); )
            if (!line.trim().isEmpty())
                server.run(line);
        server.stop();
        System.exit(0);
    }

    /** Loads the jar's plugin.yml main class in a class loader of its own, and enables it. */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
        plugin.init(this, new File(pluginsFolder, description.getName()), description);
        enabled.add(plugin);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        for (JavaPlugin plugin : enabled)
            disablePlugin(plugin);
    }

    /**
     * A console line: "join NAME [PERMISSION...]", "leave NAME", "as NAME COMMAND [ARGS...]" for a
     * player's command, or "COMMAND [ARGS...]" for the console's.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join":
                Player player = new StandInPlayer(words[1], Arrays.asList(words).subList(2, words.length));
                players.put(player.getUniqueId(), player);
                break;
            case "leave":
                players.remove(StandInPlayer.uuid(words[1]));
                break;
            case "as":
                dispatch(players.get(StandInPlayer.uuid(words[1])), Arrays.copyOfRange(words, 2, words.length));
                break;
            default:
                dispatch(console, words);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : enabled) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    @Override
    public void disablePlugin(JavaPlugin plugin) {
        // Only calls onDisable. Bukkit's disablePlugin also cancels the plug-in's scheduled tasks,
        // so here a thread started by runTaskAsynchronously runs on until the plug-in ends it.
        if (enabled.remove(plugin)) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getName());
            plugin.onDisable();
        }
    }

    @Override
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        // Starts a new thread at once and returns no task handle, whereas Bukkit's
        // runTaskAsynchronously returns a BukkitTask that can be cancelled.
        new Thread(task).start();
    }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    private static class StandInPlayer implements Player {
        private final String name;
        private final List<String> permissions;

        StandInPlayer(String name, List<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        static UUID uuid(String name) {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override public UUID getUniqueId() { return uuid(name); }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }
    }
}
