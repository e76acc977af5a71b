// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, Command> commands = new HashMap<>();

    /** Called by the server when it loads the plug-in from loader, before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        for (String name : description.getCommands()) commands.put(name, new Command(name));
        logger = new Logger(description.getName(), null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.print("[" + description.getName() + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Logger getLogger() {
        return logger;
    }

    /** plugins/<name>/ in the server's folder. */
    public File getDataFolder() {
        return dataFolder;
    }

    /** Null when plugin.yml declares no such command. */
    public Command getCommand(String name) {
        return commands.get(name);
    }

    /** Copies the plug-in's own config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        // Without a config.yml bundled with the plug-in, findResource gives null and this line
        // throws NullPointerException, while Bukkit throws IllegalArgumentException.
        try (InputStream in = loader.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Only reads the file in the data folder: unlike Bukkit, the stub does not set the bundled
     * config.yml as defaults, so keys missing from the file read as absent.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
