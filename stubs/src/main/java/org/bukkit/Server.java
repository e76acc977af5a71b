// Stand-in for the Minecraft server, not the real one: worlds, players, plug-ins, a scheduler and a console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final List<World> worlds = new ArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> operators = new HashSet<>();
    private final File folder;
    private final PrintStream out;
    /** Every line the server printed, for tests. */
    public final List<String> output = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** A server in folder, printing to out; it becomes the one that Bukkit answers for. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) worlds.add(new World(name));
        Bukkit.server = this;
    }

    /** Starts a server in the current folder with the jars in plugins/ and reads console lines. */
    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.load(jar);
        server.print("Ready. Lines: join/quit/op/bed/respawn NAME, as NAME LINE, wait/time/border N, stop, or a command.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!server.console(line)) break;
            } catch (RuntimeException e) {
                server.print("Error: " + e);
            }
        }
        server.stop();
    }

    /** Loads and enables the plug-in in a jar or a classes folder. */
    public JavaPlugin load(File source) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(new Yaml().load(in));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plug-ins. */
    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        plugins.clear();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Only an exact name matches here, and players who have left are returned too; Bukkit's
     * getPlayer searches online players, ignoring case and allowing a name prefix.
     */
    public Player getPlayer(String name) {
        return players.get(name);
    }

    public boolean isOp(String name) {
        return operators.contains(name);
    }

    public void print(String line) {
        out.println(line);
        output.add(line);
    }

    /** Carries out one console line; false on stop. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String name = words.length > 1 ? words[1] : "";
        Player player = players.get(name);
        if (Set.of("quit", "as", "bed", "respawn").contains(words[0]) && (player == null || !player.isOnline())) {
            print(name + " is not online");
            return true;
        }
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                return false;
            }
            case "join" -> {
                if (player == null) {
                    player = new Player(this, name, worlds.get(0).getSpawnLocation());
                    players.put(name, player);
                }
                player.setOnline(true);
                print(name + " joined");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                player.setOnline(false);
                print(name + " left");
            }
            case "op" -> operators.add(name);
            case "as" -> dispatch(player, words.length > 2 ? words[2] : "");
            case "wait" -> {
                for (long tick = Long.parseLong(name); tick > 0; tick--) {
                    for (World world : worlds) world.setTime(world.getTime() + 1);
                    scheduler.tick();
                }
            }
            case "time" -> worlds.forEach(world -> world.setTime(Long.parseLong(name)));
            case "border" -> worlds.forEach(world -> world.getWorldBorder().setSize(Double.parseDouble(name)));
            case "bed" -> player.setBedSpawnLocation(player.getLocation());
            case "respawn" -> {
                Location bed = player.getBedSpawnLocation();
                PlayerRespawnEvent event = new PlayerRespawnEvent(player, bed != null ? bed : worlds.get(0).getSpawnLocation());
                pluginManager.callEvent(event);
                player.teleport(event.getRespawnLocation());
            }
            default -> dispatch(console, line);
        }
        return true;
    }

    /** Hands a command line to the plug-in that declares its first word. */
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null && command.getExecutor() != null) {
                // The executor's boolean result is dropped here; in Bukkit, a false result makes
                // the server send the command's usage text from plugin.yml.
                command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }
}
