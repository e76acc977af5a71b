/*
 * Teleports players to a random spot inside a configured X/Z box, both on join and through the
 * /randomspawnz command. onEnable reads every setting into fields through loadConfiguration before
 * it registers the class as listener and command executor. Each handler then runs on those cached
 * values. onPlayerJoin picks a world and calls findSafeLocation, which samples random columns and,
 * when safe teleport is on, checks each one with isSafeLocation. The spawn subcommand runs the
 * same search in the sender's current world. The reload subcommand refreshes the cached fields.
 */
package com.Welbetix.RandomSPAWNZ;

import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RandomSPAWNZ extends JavaPlugin implements Listener, CommandExecutor {

    private FileConfiguration config;
    private Logger logger;
    private Random random;
    private boolean useCustomWorlds;
    private List<String> allowedWorlds;
    /**
     * The bounds are inclusive, and each min must not exceed its max, because the width max - min
     * + 1 becomes the bound passed to Random.nextInt. A zero or negative bound makes nextInt
     * throw. The width must also fit in an int.
     */
    private int minX, maxX, minZ, maxZ;
    private int maxAttempts;
    private boolean safeTeleport;
    private boolean teleportOnFirstJoinOnly;
    private boolean sendWelcomeMessage;
    private String welcomeMessage;

    @Override
    public void onEnable() {
        // Save the default config if it doesn't exist
        saveDefaultConfig();
        // config must be assigned before loadConfiguration runs, because every setting is read
        // through this field.
        config = getConfig();
        logger = getLogger();
        random = new Random();
        
        // Load configuration
        loadConfiguration();
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(this, this);
        
        // Register command
        getCommand("randomspawnz").setExecutor(this);
        
        logger.info("RandomSPAWNZ has been enabled!");
    }

    @Override
    public void onDisable() {
        logger.info("RandomSPAWNZ has been disabled!");
    }
    
    /**
     * Copies settings into fields, using the given default when a key is missing. The other
     * methods read only these fields, so edits to the file take effect only after this runs again.
     */
    private void loadConfiguration() {
        useCustomWorlds = config.getBoolean("use-custom-worlds", false);
        // getStringList gives an empty list when the key is absent, so the isEmpty checks fall
        // back to the first world.
        allowedWorlds = config.getStringList("allowed-worlds");
        
        minX = config.getInt("spawn-range.min-x", -1000);
        maxX = config.getInt("spawn-range.max-x", 1000);
        minZ = config.getInt("spawn-range.min-z", -1000);
        maxZ = config.getInt("spawn-range.max-z", 1000);
        
        maxAttempts = config.getInt("max-teleport-attempts", 50);
        safeTeleport = config.getBoolean("safe-teleport", true);
        teleportOnFirstJoinOnly = config.getBoolean("teleport-on-first-join-only", false);
        sendWelcomeMessage = config.getBoolean("send-welcome-message", true);
        // The '&' color codes are translated once here rather than on each join.
        welcomeMessage = ChatColor.translateAlternateColorCodes('&', 
                config.getString("welcome-message", "&6Welcome to the server! &aYou've been randomly spawned!"));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check if we should teleport on first join only
        if (teleportOnFirstJoinOnly && player.hasPlayedBefore()) {
            return;
        }
        
        // Find a random world if custom worlds are enabled
        World world;
        if (useCustomWorlds && !allowedWorlds.isEmpty()) {
            // Picks a name uniformly from the list, so a world listed twice is chosen twice as
            // often.
            String worldName = allowedWorlds.get(random.nextInt(allowedWorlds.size()));
            world = Bukkit.getWorld(worldName);
            if (world == null) {
                logger.warning("World '" + worldName + "' not found! Using default world instead.");
                // The first loaded world stands in whenever the chosen name is not loaded.
                world = Bukkit.getWorlds().get(0);
            }
        } else {
            world = Bukkit.getWorlds().get(0);
        }
        
        // Find a safe random location
        Location spawnLocation = findSafeLocation(world);
        
        // A null result means no candidate passed the checks, so the player stays wherever the
        // server placed them.
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
            
            if (sendWelcomeMessage) {
                player.sendMessage(welcomeMessage);
            }
            
            logger.info("Player " + player.getName() + " has been randomly spawned at: " + 
                    spawnLocation.getBlockX() + ", " + spawnLocation.getBlockY() + ", " + spawnLocation.getBlockZ());
        } else {
            logger.severe("Failed to find a safe location for player " + player.getName() + "!");
        }
    }
    
    private Location findSafeLocation(World world) {
        // With maxAttempts of zero or less the loop never runs and the method returns null.
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Generate random coordinates within the configured range
            int x = minX + random.nextInt(maxX - minX + 1);
            int z = minZ + random.nextInt(maxZ - minZ + 1);
            // y is the top block of the column, so the location built below places the player's
            // feet one block above it. Adding 0.5 to x and z centers the player on the block.
            int y = world.getHighestBlockYAt(x, z);
            
            // Create location at highest block + 1 to stand on top
            Location location = new Location(world, x + 0.5, y + 1, z + 0.5);
            
            // If safe teleport is disabled, just return the location
            if (!safeTeleport) {
                // Without safe teleport, the first sampled column is used as is, so at most one
                // attempt is made.
                return location;
            }
            
            // Check if the location is safe (solid ground, free space for the player)
            if (isSafeLocation(location)) {
                return location;
            }
        }
        
        // Failed to find a safe location after max attempts
        return null;
    }
    
    /**
     * Checks three stacked blocks: the ground block at the column's top, the feet block above it
     * and the head block above that.
     */
    private boolean isSafeLocation(Location location) {
        Block block = location.getBlock();
        Block blockBelow = location.clone().subtract(0, 1, 0).getBlock();
        Block blockAbove = location.clone().add(0, 1, 0).getBlock();
        
        // Check block below (should be solid)
        if (!blockBelow.getType().isSolid()) {
            return false;
        }
        
        // Check blocks at player position (should be air or passable)
        if (block.getType().isSolid() || blockAbove.getType().isSolid()) {
            return false;
        }
        
        // Check for dangerous blocks
        String materialName = blockBelow.getType().name();
        // Matching on substrings of the material name rejects every material whose name contains
        // one of these words. CACTUS is solid, so this check is what rejects it.
        return !materialName.contains("LAVA") && 
               !materialName.contains("WATER") && 
               !materialName.contains("CACTUS") && 
               !materialName.contains("FIRE");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning false for any other command lets Bukkit show that command's usage text.
        if (!cmd.getName().equalsIgnoreCase("randomspawnz")) {
            return false;
        }
        
        if (!sender.hasPermission("randomspawnz.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }
        
        if (args.length == 0) {
            showPluginInfo(sender);
            return true;
        }
        
        // Lowercasing makes the subcommands case-insensitive, so "RELOAD" behaves like "reload".
        switch (args[0].toLowerCase()) {
            case "reload":
                // The order matters: reloadConfig re-reads the file, getConfig returns the new
                // configuration, and loadConfiguration then refreshes the cached fields from it.
                reloadConfig();
                config = getConfig();
                loadConfiguration();
                sender.sendMessage(ChatColor.GREEN + "RandomSPAWNZ configuration reloaded!");
                return true;
                
            case "info":
                showPluginInfo(sender);
                return true;
                
            case "spawn":
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    // Unlike the join handler, this uses the player's current world, ignores the
                    // allowed-worlds list and ignores the first-join flag.
                    World world = player.getWorld();
                    Location spawnLocation = findSafeLocation(world);
                    
                    if (spawnLocation != null) {
                        player.teleport(spawnLocation);
                        player.sendMessage(ChatColor.GREEN + "You have been randomly teleported!");
                        return true;
                    } else {
                        player.sendMessage(ChatColor.RED + "Failed to find a safe location!");
                        return true;
                    }
                } else {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                    return true;
                }
                
            default:
                sender.sendMessage(ChatColor.RED + "Unknown command! Use /randomspawnz [reload|info|spawn]");
                return true;
        }
    }
    
    private void showPluginInfo(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== RandomSPAWNZ Plugin Info ===");
        sender.sendMessage(ChatColor.YELLOW + "Version: " + getDescription().getVersion());
        // Reads the first entry of the authors list from the plugin description, so at least one
        // author must be declared there, or get(0) throws.
        sender.sendMessage(ChatColor.YELLOW + "Author: " + getDescription().getAuthors().get(0));
        sender.sendMessage(ChatColor.YELLOW + "Use Custom Worlds: " + useCustomWorlds);
        // The world list is shown only when it is actually used for picking worlds on join.
        if (useCustomWorlds && !allowedWorlds.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "Allowed Worlds: " + String.join(", ", allowedWorlds));
        }
        sender.sendMessage(ChatColor.YELLOW + "Spawn Range: X(" + minX + " to " + maxX + ") Z(" + minZ + " to " + maxZ + ")");
        sender.sendMessage(ChatColor.YELLOW + "Safe Teleport: " + safeTeleport);
        sender.sendMessage(ChatColor.YELLOW + "Teleport on First Join Only: " + teleportOnFirstJoinOnly);
        sender.sendMessage(ChatColor.YELLOW + "Commands: /randomspawnz [reload|info|spawn]");
    }
}
