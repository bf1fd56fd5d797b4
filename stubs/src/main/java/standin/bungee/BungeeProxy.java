// Stand-in for a BungeeCord proxy (none is served; its API is): the API's own PluginManager loads
// the plug-ins in ./plugins, and players typed in at the console sit on the servers that it is
// started with. It prints what each player and the console is sent, with the link of a click.
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs a console-driven proxy: main registers one ServerInfo per argument, sets itself as the
 * ProxyServer instance, then has the library's PluginManager detect, load and enable plug-ins
 * before it reads console lines. Players, servers, the console, the scheduler and the config are
 * dynamic proxies built by fake, which read the shared players and serverOf maps, so a server's
 * getPlayers lists the players joined to it.
 */
public class BungeeProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, String> serverOf = new ConcurrentHashMap<>();
    private final CommandSender console = fake(CommandSender.class, "console", null);
    private final TaskScheduler scheduler = fake(TaskScheduler.class, "scheduler", null);
    private final ProxyConfig config = fake(ProxyConfig.class, "config", null);

    /**
     * Usage: BungeeProxy SERVER..., in the proxy's folder; then console lines: "join NAME SERVER
     * [PERMISSION...]", "leave NAME", "as NAME COMMAND [ARGS...]", "COMMAND [ARGS...]" or "stop".
     */
    public static void main(String[] args) throws Exception {
        BungeeProxy proxy = new BungeeProxy();
        for (String server : args)
            proxy.servers.put(server, proxy.fake(ServerInfo.class, server, null));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("join")) {
                proxy.serverOf.put(words[1], words[2]);
                proxy.players.put(words[1], proxy.fake(ProxiedPlayer.class, words[1],
                        Arrays.asList(words).subList(3, words.length)));
            } else if (words[0].equals("leave")) {
                proxy.players.remove(words[1]);
                proxy.serverOf.remove(words[1]);
            } else if (words[0].equals("as"))
                proxy.pluginManager.dispatchCommand(proxy.players.get(words[1]), line.trim().split("\\s+", 3)[2]);
            else if (!line.trim().isEmpty() && !proxy.pluginManager.dispatchCommand(proxy.console, line.trim()))
                System.out.println("Unknown command: " + words[0]);
        }
        System.exit(0);
    }

    /**
     * A player, server, console, scheduler or config that answers only the members that are
     * called. Without permissions (the console) it has them all.
     */
    private <T> T fake(Class<T> type, final String name, final List<String> permissions) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getName": return name;
                    case "getUniqueId": return uuid(name);
                    case "hasPermission": return permissions == null || permissions.contains(args[0]);
                    case "isLogCommands": return false;
                    case "getPlayers":
                        return players.values().stream()
                                .filter(p -> name.equals(serverOf.get(p.getName())))
                                .collect(Collectors.toList());
                    // Starts a new thread for each call and returns null, unlike BungeeCord, which
                    // returns a ScheduledTask for the work.
                    case "runAsync":
                        new Thread((Runnable) args[1]).start();
                        return null;
                    case "sendMessage":
                        Object message = args[0];
                        if (message instanceof BaseComponent) {
                            ClickEvent click = ((BaseComponent) message).getClickEvent();
                            message = ((BaseComponent) message).toPlainText() + (click == null ? "" : " [click: " + click.getValue() + "]");
                        }
                        System.out.println("[" + name + "] " + message);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return "BungeeProxy stand-in"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * Returns the key itself and ignores args, unlike BungeeCord, which looks the key up in its
     * message bundle and formats it with args.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : players.values())
            if (player.getUniqueId().equals(uuid))
                return player;
        return null;
    }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return config; }

    // Nothing calls these.
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    /**
     * Throws here, unlike BungeeCord, which returns the number of connected players.
     */
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
