// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml: its name, version, main class and the commands that it declares. */
public class PluginDescriptionFile {
    private final String name, version, main;
    private final Set<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> yml = new Yaml().load(stream);
        name = (String) yml.get("name");
        version = String.valueOf(yml.get("version"));
        main = (String) yml.get("main");
        Map<String, Object> declared = (Map<String, Object>) yml.get("commands");
        commands = declared == null ? Collections.<String>emptySet() : declared.keySet();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Set<String> getCommands() { return commands; }
}
