/*
 * Plugs the ad core into a BungeeCord proxy. On enable it reads config.yml into a settings map,
 * stops with a warning while the server ID is blank or still the template text, then loads the
 * core and registers an adstats command. The core calls back into it to pick viewers across
 * proxied servers, read and write the shared settings, log through the plugin logger and send ads
 * as clickable chat messages.
 */
package com.github.dordevik.adbolt.loaders;

import com.github.dordevik.adbolt.AdInfo;
import com.github.dordevik.adbolt.AdLoader;
import com.github.dordevik.adbolt.Adbolt;
import com.github.dordevik.adbolt.Result;
import com.github.dordevik.multiplatform.enums.LogLevel;
import com.github.dordevik.multiplatform.enums.ServerPlatformAPI;
import com.github.dordevik.multiplatform.enums.Status;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCordLoader extends Plugin implements AdLoader {

    /**
     * Kept so the command's inner classes can pass the plugin to the scheduler.
     */
    private BungeeCordLoader me;
    private HashMap<String, Object> settings = new HashMap<String, Object>();

    public void onEnable() {
        me = this;

        try {
            // A config that cannot be read or copied leaves the plugin idle: the stack trace is
            // printed and the core is never loaded.
            loadConfig();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        String serverID = (String) settings.get("publisherID");
        if (serverID.equals("") || serverID.equals("<ID from client panel>")) {
            logThis(LogLevel.WARN, "Please enter your server ID. Instructions can be found here at https://adbolt.net/publisher/installation.php");
            return;
        }

        // If the core refuses to load, the adstats command is not registered.
        if (Adbolt.getMe().loadMe(this) == Status.FAILED) return;

        // Only senders with the adbolt.adstats permission can run it; the stats ping runs on the
        // scheduler's async pool because it blocks on a network call.
        getProxy().getPluginManager().registerCommand(this, new Command("adstats", "adbolt.adstats", new String[0]) {
            @Override
            public void execute(CommandSender commandSender, String[] strings) {
                getProxy().getScheduler().runAsync(me, new Runnable() {
                    @Override
                    public void run() {
                        Result result = Adbolt.getMe().pingAB(Adbolt.PingTarget.STATS);
                        // Nothing is sent back when the ping fails or the server declines, so the
                        // sender sees no reply.
                        if (result.getStatus()== Result.Status.SUCCESS && result.isSuccess())
                            commandSender.sendMessage(new TextComponent(result.getContent()));
                    }
                });
            }
        });

    }


    private void  loadConfig() throws IOException{
        File file = new File(getDataFolder(), "config.yml");
        // On first start the config.yml bundled in the plugin jar is copied out, so later edits in
        // the data folder are kept.
        if (!file.exists()){
            getDataFolder().mkdirs();
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            }
        }

        Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        // The "server-id" key is stored as "publisherID", the name VERIFY reads, as text: an unquoted
        // number is kept and a missing key is empty. Missing switches take their defaults.
        settings.put("publisherID", String.valueOf(cfg.get("server-id", "")));
        settings.put("adsInConsole", cfg.get("adsInConsole", false));
        settings.put("silentAdTimer", cfg.get("silentAdTimer", true));
        // Server names listed under noAdServers are left out when choosing viewers.
        settings.put("noAdServers", cfg.getStringList("noAdServers"));

        settings.put("platformAPI", ServerPlatformAPI.BungeeCord);
        settings.put("version",getDescription().getVersion());
    }

    // ======= AdLoader ===========================

    @Override
    public List<UUID> getAdWatchers() {
        // Walks every proxied server not named in noAdServers and keeps players lacking the exempt
        // permission; for example two servers of three players each, one blocked and one player
        // exempt on the other, give two watchers.
        List<UUID> watchers = new ArrayList<UUID>();
        List<String> blocked = (List<String>) settings.get("noAdServers");
        Map<String, ServerInfo> serverInfoMap = getProxy().getServers();

        for (String s : serverInfoMap.keySet())
            if (!blocked.contains(s))
                for (ProxiedPlayer p : serverInfoMap.get(s).getPlayers())
                    if (!p.hasPermission(Adbolt.ADBOLT_NOAD_PERM))
                        watchers.add(p.getUniqueId());

        return watchers;
    }

    /**
     * Returns the live map, so the core's put of idNumber is read back by later pings.
     */
    @Override
    public synchronized HashMap<String, Object> getSettings() { return settings; }

    // ======= Loader =============================

    private static boolean Debug = false;

    @Override
    public void logThis(LogLevel logLevel, String message) {
        switch (logLevel) {
            case DEBUG:
                // Debug messages are dropped unless the static Debug flag is set, and then go out
                // at info level with a prefix.
                if (Debug)
                    getLogger().info(String.format("[DEBUG] %s", message));
                break;
            case ERROR:
                getLogger().severe(message);
                break;
            case INFO:
                getLogger().info(message);
                break;
            case WARN:
                getLogger().warning(message);
                break;
        }
    }

    @Override
    public void tellPlayer(UUID uuid, String message) {
        getProxy().getPlayer(uuid).sendMessage(new TextComponent(message) );
    }

    @Override
    public void displayAD(AdInfo adInfo) {
        // The text is the whole reply, link included; a click action is added only when AdInfo
        // parsed a URL.
        TextComponent message = new TextComponent(adInfo.getMessage());

        if (adInfo.getUrl() != null)
            message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, adInfo.getUrl().toString()));

        for (UUID u : adInfo.getVeiwers()) {
            ProxiedPlayer p = getProxy().getPlayer(u);
            // Players who left since the request was sent are skipped.
            if (p != null)
                p.sendMessage(message);
        }
    }

    @Override
    public ServerPlatformAPI getPlatformAPI() { return ServerPlatformAPI.BungeeCord; }

    @Override
    public String getThisVersion() { return getDescription().getVersion(); }

}
