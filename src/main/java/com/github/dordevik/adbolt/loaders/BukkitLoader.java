/*
 * Bukkit adapter that lets the Adbolt singleton run on a Bukkit server. onEnable reads the YAML
 * config into the settings map, checks the publisher ID, then registers this plugin through
 * loadMe, so loadConfig must run first because getSettings hands out that map. Adbolt then calls
 * back for logging, messages, shown ads and the list of eligible viewers. The adstats command
 * fetches statistics on an async task and echoes them to the sender.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitLoader extends JavaPlugin implements AdLoader {

	/**
	 * Kept because inside the anonymous classes below `this` means the inner object, while the
	 * scheduler needs the plugin.
	 */
	private BukkitLoader me;

	private HashMap<String,Object> settings = new HashMap<>();

	@Override
	public void onEnable(){
		me = this;
		try {
			// A read or save failure returns before the ID check, so nothing registers and the
			// command gets no executor.
			loadConfig();
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		String serverID = (String)settings.get("publisherID");
		// The placeholder text counts as an unset ID, the same as an empty one.
		if( !serverID.equals("") && !serverID.equals("<ID from client panel>") ){
			if (Adbolt.getMe().loadMe(this) == Status.FAILED)
				getServer().getPluginManager().disablePlugin(this);
		}else {
			logThis(LogLevel.WARN, "Please enter your server ID into your config.yml. Instructions can be found at https://adbolt.net/publisher/installation.php");
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		getCommand("adstats").setExecutor(
				new CommandExecutor() {
					@Override
					public boolean onCommand(final CommandSender sender, Command command, String s, String[] strings) {
						// The stats ping runs off the main server thread; the sender hears nothing
						// unless both status checks pass.
						getServer().getScheduler().runTaskAsynchronously(me, new Runnable() {
							@Override
							public void run() {
								Result result = Adbolt.getMe().pingAB(Adbolt.PingTarget.STATS);
								if(result.getStatus() == Result.Status.SUCCESS && result.isSuccess()) {
									sender.sendMessage(ChatColor.translateAlternateColorCodes('§', result.getContent()));
								}
							}
						});
						return true;
					}
				}
		);
	}

	@Override
	public void onDisable(){
		Adbolt.getMe().unLoadMe(this);
	}

	private void loadConfig() throws IOException {
		// Resolved beside the data folder under a fixed "adbolt" name, e.g.
		// plugins/adbolt/config.yml, whatever this plugin's own folder is.
		File cf = new File(getDataFolder().getParent(), "adbolt" + File.separator + "config.yml");

		YamlConfiguration cfg;
		// An existing file gains any missing toggle with its default and is written back; a new
		// one is copied from the bundled default.
		if(cf.exists()){
			cfg = YamlConfiguration.loadConfiguration(cf);
			if( !cfg.contains("adsInConsole") )
				cfg.set("adsInConsole", false);
			if( !cfg.contains("silentAdTimer") )
				cfg.set("silentAdTimer", true);
			cfg.save(cf);
		}else{
			saveDefaultConfig();
			cfg = (YamlConfiguration)getConfig();
		}

		// As text: an unquoted number is kept and a missing key is empty.
		settings.put("publisherID", String.valueOf(cfg.get("server-id", "")));
		settings.put("adsInConsole", cfg.get("adsInConsole"));
		settings.put("silentAdTimer", cfg.get("silentAdTimer"));
		settings.put("platformAPI", ServerPlatformAPI.BUKKIT);
		settings.put("version", getDescription().getVersion());
	}

	private boolean Debug = false;
	
	@Override
	public void logThis(LogLevel logLevel, String message) {
		// DEBUG output also needs the Debug flag, which this class leaves false.
		switch (logLevel){
			case DEBUG:
				if(Debug)
					getLogger().info(String.format("[DEBUG] %s", message));
				break;
			case ERROR: getLogger().severe(message); break;
			case INFO: getLogger().info(message); break;
			case WARN: getLogger().warning(message); break;
		}
	}

	@Override
	public void tellPlayer(UUID uuid, String message) {
		// Colour codes here use '&' as the prefix character.
		getServer().getPlayer(uuid).sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}

	@Override
	public void displayAD(AdInfo adInfo) {
		// Plain Bukkit chat has no click event, so the link stays text. Players who left since the
		// ping return null and are skipped.
		String message = ChatColor.translateAlternateColorCodes('&', adInfo.getMessage());
		for (UUID u : adInfo.getVeiwers()) {
			Player p = getServer().getPlayer(u);
			if (p != null)
				p.sendMessage(message);
		}
	}

	@Override
	public List<UUID> getAdWatchers() {
		List<UUID> a = new ArrayList<>();
		for(Player p : getServer().getOnlinePlayers()) {
			// Holders of the no-ad permission are left out; everyone else online is listed.
			if (!p.hasPermission(Adbolt.ADBOLT_NOAD_PERM)) {
				a.add(p.getUniqueId());
			}
		}
		return a;
	}

	@Override
	public String getThisVersion() {
		return getDescription().getVersion();
	}

	@Override
	public ServerPlatformAPI getPlatformAPI() {
		return ServerPlatformAPI.BUKKIT;
	}

	@Override
	public synchronized HashMap<String, Object> getSettings() {
		return settings;
	}
}
