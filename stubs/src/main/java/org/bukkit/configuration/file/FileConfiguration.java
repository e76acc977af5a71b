// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Values under dotted paths ("a.b.c") over nested maps, saved as YAML. */
public class FileConfiguration {

    private final Map<Object, Object> root;

    FileConfiguration(Map<Object, Object> root) {
        this.root = root;
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof Map || value == null ? def : value.toString();
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every element becomes text here, nulls and maps included; Bukkit's getStringList
            // keeps only strings and primitive wrapper values.
            for (Object value : values) list.add(String.valueOf(value));
        }
        return list;
    }

    /** Creates the sections on the way. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<Object, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<Object, Object>) node.compute(keys[i], (k, child) -> child instanceof Map ? child : new LinkedHashMap<>());
        }
        // A null value is stored as a null entry here, while Bukkit's set removes the key when the
        // value is null.
        node.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(root));
    }
}
