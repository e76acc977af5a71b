// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<Object, Object> root) {
        super(root);
    }

    /** A missing or unreadable file gives an empty configuration, which the server reports. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Object data = new Yaml().load(reader);
            return new YamlConfiguration(data instanceof Map ? (Map<Object, Object>) data : new LinkedHashMap<>());
        } catch (IOException | YAMLException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration(new LinkedHashMap<>());
        }
    }
}
