// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What a plug-in's plugin.yml says. */
public class PluginDescriptionFile {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() {
        return (String) yml.get("name");
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }

    public String getMain() {
        return (String) yml.get("main");
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) authors.add(String.valueOf(yml.get("author")));
        return authors;
    }

    /** The names of the declared commands. */
    public Iterable<String> getCommands() {
        return yml.get("commands") instanceof Map<?, ?> commands ? commands.keySet().stream().map(String::valueOf).toList() : List.of();
    }
}
