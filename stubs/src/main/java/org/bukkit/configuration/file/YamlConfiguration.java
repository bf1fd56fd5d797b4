// Stand-in for the Bukkit API (not served by any registry): only what BukkitLoader calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A YAML file's top-level keys and values. */
public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** An unreadable file is reported and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try (InputStream in = new FileInputStream(file)) {
            Map<String, Object> read = new Yaml().load(in);
            if (read != null)
                cfg.values.putAll(read);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return cfg;
    }

    public boolean contains(String path) { return values.containsKey(path); }
    public Object get(String path) { return values.get(path); }
    public Object get(String path, Object def) { return values.get(path) != null ? values.get(path) : def; }
    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        Files.write(file.toPath(), new Yaml().dumpAsMap(values).getBytes(StandardCharsets.UTF_8));
    }
}
