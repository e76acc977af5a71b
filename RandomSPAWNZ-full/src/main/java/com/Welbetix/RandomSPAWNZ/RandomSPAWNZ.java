/*
 * Places players at random spots when they join, either at once, after a fixed delay, or once the
 * world clock enters a configured time-of-day window. The join handler reads and writes per-player
 * YAML records to decide whether a player still needs placing. It then calls performTeleport
 * directly or schedules tasks, which it keeps in the two pending maps so that a rejoin, a
 * disconnect or a disable can cancel them. findSafeLocation samples random columns inside the
 * configured range or the world border and filters them through isSafeLocation and
 * isTooCloseToPlayers. Successful placements are logged to the player file and may be kept as a
 * respawn point for the respawn handler.
 */
package com.Welbetix.RandomSPAWNZ;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RandomSPAWNZ extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Replaced by the reload command before loadConfiguration reads it again, so every setting
     * field below is always a copy taken from this object.
     */
    private FileConfiguration config;
    private Logger logger;
    /**
     * Shared by world selection and coordinate sampling.
     */
    private Random random;

    // Configuration values
    private boolean useCustomWorlds;
    private List<String> allowedWorlds;
    /**
     * Inclusive bounds for sampling, used only when border spawn is off.
     */
    private int minX, maxX, minZ, maxZ;
    /**
     * Number of random columns tried before giving up; zero or less makes findSafeLocation return
     * null without sampling.
     */
    private int maxAttempts;
    private boolean safeTeleport;
    /**
     * Together with saveSpawnLocation, this also gates saving a permanent spawn and overriding
     * respawns.
     */
    private boolean teleportOnFirstJoinOnly;
    private boolean sendWelcomeMessage;
    private String welcomeMessage;
    private boolean avoidBarrierBlocks;
    private boolean saveSpawnLocation;

    // Delayed teleport, border spawn and player distance
    private boolean delayedTeleport;
    /**
     * Given in seconds and multiplied by 20 to get ticks; zero or less turns the delay off even
     * when the delay option is enabled.
     */
    private int teleportDelaySeconds;
    private String delayMessage;
    private boolean useBorderSpawn;
    /**
     * Blocks kept clear of each border edge; it is ignored when it would leave no room.
     */
    private int borderMargin;
    private boolean useMinPlayerDistance;
    /**
     * Compared with strict less-than against straight-line distance to other players in the same
     * world.
     */
    private double minPlayerDistanceBlocks;
    private String playerTooCloseMessage;

    // Time-of-day window (daytime-only-teleport kept as alias)
    private boolean timeOnlyTeleport;
    /**
     * Inclusive window bounds in world ticks, where one day runs from 0 up to 24000.
     */
    private long timeOnlyMinTicks;
    private long timeOnlyMaxTicks;
    private String outsideWindowMessage;
    /**
     * Holds a {minutes} placeholder that is filled in each time the message is sent.
     */
    private String windowPendingMessage;

    // Teleport sound
    private boolean teleportSoundEnabled;
    private Sound teleportSound;
    private float teleportSoundVolume;
    private float teleportSoundPitch;

    // Data storage; Folia joins players on several threads, so it is used under this plug-in's lock
    private File playerDataFile;
    /**
     * Keyed by the player UUID string, with has-joined, teleport-done, teleport-log.N and spawn
     * sub-keys.
     */
    private FileConfiguration playerData;

    // Pending time-window teleports: poll task and reminder task per player
    private final Map<UUID, SchedulerUtil.Task[]> pendingTimeTeleports = new ConcurrentHashMap<>();

    // Pending delayed teleports per player
    private final Map<UUID, SchedulerUtil.Task> pendingDelayedTeleports = new ConcurrentHashMap<>();

    /**
     * Config, logger, random and playerData are all set up before listeners are registered,
     * because the join handler reads every one of them.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        config = getConfig();
        logger = getLogger();
        random = new Random();

        // Initialize player data file
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        // A failed create is only logged; startup continues and the data file is loaded anyway.
        if (!playerDataFile.exists()) {
            try {
                playerDataFile.createNewFile();
            } catch (IOException e) {
                logger.severe("Could not create playerdata.yml file!");
                e.printStackTrace();
            }
        }
        playerData = YamlConfiguration.loadConfiguration(playerDataFile);

        // Load configuration
        loadConfiguration();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register command
        getCommand("randomspawnz").setExecutor(this);

        logger.info("RandomSPAWNZ has been enabled! Running on " + (SchedulerUtil.isFolia() ? "Folia" : "Bukkit/Spigot/Paper") + ".");
    }

    /**
     * Cancels every queued poll, reminder and delay task so none fire after the plug-in stops;
     * empty array slots are skipped.
     */
    @Override
    public void onDisable() {
        for (SchedulerUtil.Task[] tasks : pendingTimeTeleports.values()) {
            for (SchedulerUtil.Task t : tasks) if (t != null) t.cancel();
        }
        pendingTimeTeleports.clear();
        for (SchedulerUtil.Task task : pendingDelayedTeleports.values()) {
            if (task != null) task.cancel();
        }
        pendingDelayedTeleports.clear();
        logger.info("RandomSPAWNZ has been disabled!");
    }

    /**
     * Colour codes written with '&' are translated once here, so later sends only need to swap in
     * placeholders.
     */
    private void loadConfiguration() {
        useCustomWorlds = config.getBoolean("use-custom-worlds", false);
        allowedWorlds = config.getStringList("allowed-worlds");

        minX = config.getInt("spawn-range.min-x", -1000);
        maxX = config.getInt("spawn-range.max-x", 1000);
        minZ = config.getInt("spawn-range.min-z", -1000);
        maxZ = config.getInt("spawn-range.max-z", 1000);

        maxAttempts = config.getInt("max-teleport-attempts", 50);
        safeTeleport = config.getBoolean("safe-teleport", true);
        teleportOnFirstJoinOnly = config.getBoolean("teleport-on-first-join-only", false);
        sendWelcomeMessage = config.getBoolean("send-welcome-message", true);
        welcomeMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("welcome-message", "&6Welcome to the server! &aYou've been randomly spawned!"));
        avoidBarrierBlocks = config.getBoolean("avoid-barrier-blocks", true);
        saveSpawnLocation = config.getBoolean("save-spawn-location", false);

        // Delayed teleport
        delayedTeleport = config.getBoolean("delayed-teleport.enabled", false);
        teleportDelaySeconds = config.getInt("delayed-teleport.delay-seconds", 10);
        delayMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("delayed-teleport.message", "&eA video introduction is playing. You will be teleported in &6{seconds} &eseconds."));

        // World border
        useBorderSpawn = config.getBoolean("border-spawn.enabled", false);
        borderMargin = config.getInt("border-spawn.margin", 50);

        // Min player distance
        useMinPlayerDistance = config.getBoolean("min-player-distance.enabled", false);
        minPlayerDistanceBlocks = config.getDouble("min-player-distance.distance", 500.0);
        playerTooCloseMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString("min-player-distance.retry-message", "&cFinding a safer spawn location away from other players..."));

        // The new section name is used only when its enabled key exists; otherwise every time key
        // is read from the old section. For example, a config that has only
        // daytime-only-teleport.enabled takes its min and max ticks from that section too.
        String timeKey = config.contains("time-only-teleport.enabled") ? "time-only-teleport" : "daytime-only-teleport";
        timeOnlyTeleport = config.getBoolean(timeKey + ".enabled", false);
        timeOnlyMinTicks = config.getLong(timeKey + ".min-ticks", 0L);
        timeOnlyMaxTicks = config.getLong(timeKey + ".max-ticks", 6000L);
        // Accept either "outside-window-message" or "nighttime-message"
        outsideWindowMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString(timeKey + ".outside-window-message",
                config.getString(timeKey + ".nighttime-message",
                "&cIt is not the right time of day. You will be teleported when the time is right.")));
        windowPendingMessage = ChatColor.translateAlternateColorCodes('&',
                config.getString(timeKey + ".pending-message",
                "&eYou will be teleported in approximately &6{minutes} &eminute(s)."));

        // Teleport sound
        teleportSoundEnabled = config.getBoolean("teleport-sound.enabled", true);
        teleportSoundVolume = (float) config.getDouble("teleport-sound.volume", 1.0);
        teleportSoundPitch = (float) config.getDouble("teleport-sound.pitch", 1.0);
        String soundName = config.getString("teleport-sound.sound", "ENTITY_ENDERMAN_TELEPORT");
        // Sound.valueOf throws for a name it does not recognise; catching it lets loading and
        // reloading finish with the default sound.
        try {
            teleportSound = Sound.valueOf(soundName);
        } catch (IllegalArgumentException e) {
            logger.warning("Invalid sound '" + soundName + "' in config. Falling back to ENTITY_ENDERMAN_TELEPORT.");
            teleportSound = Sound.ENTITY_ENDERMAN_TELEPORT;
        }
    }

    /**
     * Synchronized on the plug-in, the same lock held by performTeleport, getPlayerSpawnLocation
     * and onCommand, so reads and writes of playerData here don't interleave with theirs. The
     * steps run in a set order: cancel stale tasks, classify the player, migrate old records,
     * possibly skip, record the join, then teleport now, after a delay or after the time window.
     */
    @EventHandler
    public synchronized void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        String path = playerUUID.toString();

        // Cancel any stale pending tasks from a previous session (e.g. fast reconnect)
        if (pendingTimeTeleports.containsKey(playerUUID)) {
            SchedulerUtil.Task[] old = pendingTimeTeleports.remove(playerUUID);
            for (SchedulerUtil.Task t : old) if (t != null) t.cancel();
        }
        if (pendingDelayedTeleports.containsKey(playerUUID)) {
            SchedulerUtil.Task old = pendingDelayedTeleports.remove(playerUUID);
            if (old != null) old.cancel();
        }

        // Detect first join (has-joined never existed) vs returning player
        boolean isFirstJoin = !playerData.contains(path + ".has-joined");

        // Migrate players who joined before the teleport-done key existed:
        // if they have join data but no teleport-done, treat them as already teleported
        boolean hasTeleportDoneKey = playerData.contains(path + ".teleport-done");
        boolean teleportDone = playerData.getBoolean(path + ".teleport-done", false);
        // For example, a record that has has-joined: true but no teleport-done key is treated as
        // already teleported, and the key is written back so later joins find it.
        if (!isFirstJoin && !hasTeleportDoneKey) {
            teleportDone = true;
            playerData.set(path + ".teleport-done", true);
            try {
                playerData.save(playerDataFile);
            } catch (IOException e) {
                logger.severe("Could not save migrated player data for " + player.getName());
                e.printStackTrace();
            }
        }

        // Skip returning players if teleport-on-first-join-only is enabled
        if (teleportOnFirstJoinOnly && !isFirstJoin && teleportDone) {
            logger.info("Player " + player.getName() + " has already been teleported. Skipping.");
            return;
        }

        // Mark has-joined for first-time players, with teleport-done false until a teleport succeeds
        if (isFirstJoin) {
            playerData.set(path + ".has-joined", true);
            playerData.set(path + ".teleport-done", false);
            try {
                playerData.save(playerDataFile);
            } catch (IOException e) {
                logger.severe("Could not save player join data!");
                e.printStackTrace();
            }
        }

        // The world is chosen here and captured by any scheduled task, so a waiting player lands
        // in this world even if the settings are reloaded in the meantime.
        World world = resolveWorld();

        // Time-of-day window — wait for it and poll regularly
        if (timeOnlyTeleport && !isInTimeWindow(world)) {
            scheduleTimeWindowTeleport(player, world);
            return;
        }

        // Delayed teleport (video intro support)
        if (delayedTeleport && teleportDelaySeconds > 0) {
            // Send the delay message immediately
            String msg = delayMessage.replace("{seconds}", String.valueOf(teleportDelaySeconds));
            player.sendMessage(msg);

            // The delay is converted to ticks, so 10 seconds becomes 200 ticks. The task removes
            // its own map entry before teleporting, and it skips the teleport if the player has
            // left.
            SchedulerUtil.Task delayTask = SchedulerUtil.runAtPlayerLater(this, player, () -> {
                pendingDelayedTeleports.remove(playerUUID);
                if (player.isOnline()) {
                    performTeleport(player, world);
                }
            }, teleportDelaySeconds * 20L);
            pendingDelayedTeleports.put(playerUUID, delayTask);
            return;
        }

        performTeleport(player, world);
    }

    /**
     * Tells the player how long they must wait, then starts a reminder task that repeats every
     * minute and a poll task that repeats every second. Both are stored together under the
     * player's UUID so that either exit path, a disconnect or reaching the window, cancels both.
     */
    private void scheduleTimeWindowTeleport(Player player, World world) {
        UUID playerUUID = player.getUniqueId();

        // Calculate how long until the world reaches timeOnlyMinTicks so we can show the player
        long currentTime = world.getTime();
        long ticksUntilWindow;
        // For example, with a minimum of 0 and a current time of 18000, the else branch gives
        // 24000 - 18000 + 0 = 6000 ticks; a current time equal to the minimum gives 0.
        if (currentTime <= timeOnlyMinTicks) {
            ticksUntilWindow = timeOnlyMinTicks - currentTime;
        } else {
            // We are past the window for today — wait until tomorrow's window
            ticksUntilWindow = (24000L - currentTime) + timeOnlyMinTicks;
        }

        // Notify the player now; the minutes estimate is only shown when more than a minute remains
        player.sendMessage(outsideWindowMessage);
        // 1200 ticks is one minute. For example, 6000 ticks gives 6000 / 20 / 60 = 5 minutes,
        // while 1000 ticks sends no estimate at all.
        if (ticksUntilWindow > 1200L) {
            long minutesUntilWindow = ticksUntilWindow / 20 / 60;
            player.sendMessage(windowPendingMessage.replace("{minutes}", String.valueOf(Math.max(1, minutesUntilWindow))));
        }
        logger.info("Player " + player.getName() + " is waiting for time-window teleport.");

        // Reminder task — tells the player every minute roughly how long remains
        final SchedulerUtil.Task reminderTask = SchedulerUtil.runAtPlayerTimer(this, player, () -> {
            if (!player.isOnline()) { return; }
            if (isInTimeWindow(world)) { return; }
            long ticks = world.getTime();
            long remaining = (ticks <= timeOnlyMinTicks)
                    ? (timeOnlyMinTicks - ticks)
                    : (24000L - ticks + timeOnlyMinTicks);
            // Integer division rounds down, with a floor of 1, so 1500 ticks remaining shows as 1
            // minute.
            long mins = Math.max(1L, remaining / 20 / 60);
            player.sendMessage(windowPendingMessage.replace("{minutes}", String.valueOf(mins)));
        }, 1200L, 1200L);

        // Store the poll task and the reminder task so both can be cancelled together
        final SchedulerUtil.Task[] tasks = new SchedulerUtil.Task[2];
        tasks[1] = reminderTask;
        // Poll task — checks every second whether the window has been reached
        tasks[0] = SchedulerUtil.runAtPlayerTimer(this, player, () -> {
            if (!player.isOnline()) {
                // Cancel all tracked tasks and clean up the array
                SchedulerUtil.Task[] taskArr = pendingTimeTeleports.remove(playerUUID);
                if (taskArr != null) {
                    for (SchedulerUtil.Task t : taskArr) if (t != null) t.cancel();
                }
                logger.info("Player " + player.getName() + " disconnected while waiting for time-window teleport.");
                return;
            }

            if (!isInTimeWindow(world)) { return; }

            // Time window reached — teleport the player and cancel all pending work
            SchedulerUtil.Task[] taskArr = pendingTimeTeleports.remove(playerUUID);
            if (taskArr != null) {
                for (SchedulerUtil.Task t : taskArr) if (t != null) t.cancel();
            }
            logger.info("Time window reached. Teleporting " + player.getName() + ".");

            // Respect delayed teleport setting if enabled
            if (delayedTeleport && teleportDelaySeconds > 0) {
                String msg = delayMessage.replace("{seconds}", String.valueOf(teleportDelaySeconds));
                player.sendMessage(msg);
                SchedulerUtil.Task delayTask = SchedulerUtil.runAtPlayerLater(this, player, () -> {
                    pendingDelayedTeleports.remove(playerUUID);
                    if (player.isOnline()) { performTeleport(player, world); }
                }, teleportDelaySeconds * 20L);
                pendingDelayedTeleports.put(playerUUID, delayTask);
            } else {
                performTeleport(player, world);
            }
        }, 20L, 20L);

        // Stored after both tasks are scheduled; the poll task's first run comes 20 ticks later.
        pendingTimeTeleports.put(playerUUID, tasks);
    }

    /**
     * Inclusive on both ends and with no wrap past midnight. For example, 0 to 6000 matches times
     * 0 through 6000, but a minimum above the maximum matches no time at all.
     */
    private boolean isInTimeWindow(World world) {
        long time = world.getTime();
        return time >= timeOnlyMinTicks && time <= timeOnlyMaxTicks;
    }

    /**
     * Picks uniformly among the allowed names. If custom worlds are off, the list is empty or the
     * chosen name isn't loaded, it returns the first world in the server's world list.
     */
    private World resolveWorld() {
        if (useCustomWorlds && !allowedWorlds.isEmpty()) {
            String worldName = allowedWorlds.get(random.nextInt(allowedWorlds.size()));
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                logger.warning("World '" + worldName + "' not found! Using default world instead.");
                return Bukkit.getWorlds().get(0);
            }
            return world;
        }
        return Bukkit.getWorlds().get(0);
    }

    /**
     * Synchronized because it writes playerData and is also called from scheduled tasks outside
     * the join handler.
     */
    private synchronized void performTeleport(Player player, World world) {
        Location spawnLocation = findSafeLocation(world, player);
        UUID playerUUID = player.getUniqueId();
        String path = playerUUID.toString();

        if (spawnLocation != null) {
            // teleport-done is set right after the teleport call; logTeleportLocation's save then
            // writes it to disk, so no separate save is needed here.
            SchedulerUtil.teleport(player, spawnLocation);

            playerData.set(path + ".teleport-done", true);
            logTeleportLocation(playerUUID, player.getName(), spawnLocation);

            // Saved only when both options are on, the same pair of conditions that
            // onPlayerRespawn checks.
            if (saveSpawnLocation && teleportOnFirstJoinOnly) {
                savePlayerSpawnLocation(playerUUID, spawnLocation);
                logger.info("Saved permanent spawn location for " + player.getName());
            }

            if (sendWelcomeMessage) {
                player.sendMessage(welcomeMessage);
            }

            if (teleportSoundEnabled) {
                player.playSound(spawnLocation, teleportSound, teleportSoundVolume, teleportSoundPitch);
            }

            logger.info("Player " + player.getName() + " has been randomly spawned at: " +
                    spawnLocation.getBlockX() + ", " + spawnLocation.getBlockY() + ", " + spawnLocation.getBlockZ());
        } else {
            logger.severe("Failed to find a safe location for player " + player.getName() + "!");
        }
    }

    /**
     * Appends at the first free index: if entries 0 and 1 exist, the new one goes in 2.
     * Coordinates are whole blocks, and the timestamp is the ISO-8601 UTC form from
     * Instant.toString. Its save also persists any other pending in-memory changes, such as
     * teleport-done.
     */
    private void logTeleportLocation(UUID playerUUID, String playerName, Location location) {
        String path = playerUUID.toString() + ".teleport-log";
        int index = 0;
        while (playerData.contains(path + "." + index)) {
            index++;
        }

        String entry = path + "." + index;
        playerData.set(entry + ".world", location.getWorld().getName());
        playerData.set(entry + ".x", location.getBlockX());
        playerData.set(entry + ".y", location.getBlockY());
        playerData.set(entry + ".z", location.getBlockZ());
        playerData.set(entry + ".timestamp", Instant.now().toString());

        try {
            playerData.save(playerDataFile);
        } catch (IOException e) {
            logger.severe("Could not save teleport log for player " + playerName);
            e.printStackTrace();
        }
    }

    /**
     * Runs only when both saving and first-join-only are enabled. A bed spawn takes priority, and
     * with no saved spawn the server's own respawn point stays in place.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        if (!saveSpawnLocation || !teleportOnFirstJoinOnly) {
            return;
        }

        Player player = event.getPlayer();

        Location bedSpawn = player.getBedSpawnLocation();
        if (bedSpawn != null) {
            logger.info("Player " + player.getName() + " respawning at bed location");
            return;
        }

        Location savedLocation = getPlayerSpawnLocation(player.getUniqueId());
        if (savedLocation != null) {
            event.setRespawnLocation(savedLocation);
            logger.info("Player " + player.getName() + " respawned at their saved spawn location");
        }
    }

    /**
     * Stores exact coordinates plus yaw and pitch, unlike the whole-block log entries, and
     * overwrites any previous spawn.
     */
    private void savePlayerSpawnLocation(UUID playerUUID, Location location) {
        String path = playerUUID.toString() + ".spawn";
        playerData.set(path + ".world", location.getWorld().getName());
        playerData.set(path + ".x", location.getX());
        playerData.set(path + ".y", location.getY());
        playerData.set(path + ".z", location.getZ());
        playerData.set(path + ".yaw", location.getYaw());
        playerData.set(path + ".pitch", location.getPitch());

        try {
            playerData.save(playerDataFile);
            logger.info("Saved spawn location for player UUID: " + playerUUID);
        } catch (IOException e) {
            logger.severe("Could not save spawn location for player " + playerUUID);
            e.printStackTrace();
        }
    }

    /**
     * A saved spawn is marked by its world key being present. If that world isn't loaded, it
     * returns null and the respawn falls back to the server default.
     */
    private synchronized Location getPlayerSpawnLocation(UUID playerUUID) {
        String path = playerUUID.toString() + ".spawn";

        if (!playerData.contains(path + ".world")) {
            return null;
        }

        String worldName = playerData.getString(path + ".world");
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            logger.warning("World '" + worldName + "' not found for player spawn location!");
            return null;
        }

        double x = playerData.getDouble(path + ".x");
        double y = playerData.getDouble(path + ".y");
        double z = playerData.getDouble(path + ".z");
        float yaw = (float) playerData.getDouble(path + ".yaw");
        float pitch = (float) playerData.getDouble(path + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Works out the inclusive sampling bounds, then tries up to maxAttempts random columns and
     * returns the first that passes the safety and distance checks, or null if none does.
     */
    private Location findSafeLocation(World world, Player joiningPlayer) {
        int effectiveMinX, effectiveMaxX, effectiveMinZ, effectiveMaxZ;

        if (useBorderSpawn) {
            WorldBorder border = world.getWorldBorder();
            // For example, a border of size 1000 centred on 0 with a margin of 50 gives halfSize
            // 500 and bounds from -450 to 450.
            double halfSize = border.getSize() / 2.0;
            double centerX = border.getCenter().getX();
            double centerZ = border.getCenter().getZ();
            effectiveMinX = (int) (centerX - halfSize + borderMargin);
            effectiveMaxX = (int) (centerX + halfSize - borderMargin);
            effectiveMinZ = (int) (centerZ - halfSize + borderMargin);
            effectiveMaxZ = (int) (centerZ + halfSize - borderMargin);
            // For example, a border of size 80 with a margin of 50 gives a minimum of 10 and a
            // maximum of -10, so the margin is dropped and the full range -40 to 40 is used.
            if (effectiveMaxX <= effectiveMinX || effectiveMaxZ <= effectiveMinZ) {
                logger.warning("Border margin is too large relative to border size! Ignoring margin.");
                effectiveMinX = (int) (centerX - halfSize);
                effectiveMaxX = (int) (centerX + halfSize);
                effectiveMinZ = (int) (centerZ - halfSize);
                effectiveMaxZ = (int) (centerZ + halfSize);
            }
        } else {
            effectiveMinX = minX;
            effectiveMaxX = maxX;
            effectiveMinZ = minZ;
            effectiveMaxZ = maxZ;
        }

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Adding 1 makes both bounds inclusive: for -1000 to 1000, nextInt(2001) gives 0 to
            // 2000, which shifts to -1000 to 1000.
            int x = effectiveMinX + random.nextInt(effectiveMaxX - effectiveMinX + 1);
            int z = effectiveMinZ + random.nextInt(effectiveMaxZ - effectiveMinZ + 1);

            // The highest block is treated as the ground, and the player stands one block above
            // it, centred in the column by the 0.5 offsets.
            int y = world.getHighestBlockYAt(x, z);
            Location location = new Location(world, x + 0.5, y + 1, z + 0.5);

            // With safe teleport off, any column is accepted, subject only to the distance check.
            if (!safeTeleport || isSafeLocation(location)) {
                if (!useMinPlayerDistance || !isTooCloseToPlayers(location, joiningPlayer)) {
                    return location;
                }

                // Safe spot found but too close to other players; tell the player once
                if (joiningPlayer != null && attempt == 0) {
                    joiningPlayer.sendMessage(playerTooCloseMessage);
                }
            }
        }

        return null;
    }

    /**
     * Skips the player being placed, who is still at their old position, and players in other
     * worlds, since Bukkit's distance throws for locations in different worlds. A player at
     * exactly the minimum distance does not count as too close.
     */
    private boolean isTooCloseToPlayers(Location location, Player joiningPlayer) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Skip the player currently being placed
            if (joiningPlayer != null && online.getUniqueId().equals(joiningPlayer.getUniqueId())) { continue; }
            if (!online.getWorld().equals(location.getWorld())) { continue; }
            double dist = online.getLocation().distance(location);
            if (dist < minPlayerDistanceBlocks) { return true; }
        }
        return false;
    }

    /**
     * Checks three blocks: the ground below, the feet block and the head block.
     */
    private boolean isSafeLocation(Location location) {
        Block block = location.getBlock();
        Block blockBelow = location.clone().subtract(0, 1, 0).getBlock();
        Block blockAbove = location.clone().add(0, 1, 0).getBlock();

        if (!blockBelow.getType().isSolid()) {
            return false;
        }

        // The player needs two non-solid blocks for their body.
        if (block.getType().isSolid() || blockAbove.getType().isSolid()) {
            return false;
        }

        if (avoidBarrierBlocks) {
            if (blockBelow.getType() == Material.BARRIER ||
                    block.getType() == Material.BARRIER ||
                    blockAbove.getType() == Material.BARRIER) {
                return false;
            }
        }

        // Matching on a substring of the name rejects every material whose name contains one of
        // these words, not just a single exact type.
        String materialName = blockBelow.getType().name();
        if (materialName.contains("LAVA") ||
                materialName.contains("WATER") ||
                materialName.contains("CACTUS") ||
                materialName.contains("FIRE")) {
            return false;
        }

        return true;
    }

    /**
     * Synchronized so that a reload replacing playerData cannot run in the middle of a join
     * handler or a teleport.
     */
    @Override
    public synchronized boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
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

        switch (args[0].toLowerCase()) {
            case "reload":
                reloadConfig();
                config = getConfig();
                // Replaces the in-memory player records with the file contents before the settings
                // are read again.
                playerData = YamlConfiguration.loadConfiguration(playerDataFile);
                loadConfiguration();
                sender.sendMessage(ChatColor.GREEN + "RandomSPAWNZ configuration reloaded!");
                return true;

            case "info":
                showPluginInfo(sender);
                return true;

            case "spawn":
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                    return true;
                }
                Player player = (Player) sender;
                World world = player.getWorld();
                // Uses the sender's current world rather than resolveWorld, and does not touch
                // teleport-done or the teleport log.
                Location spawnLocation = findSafeLocation(world, player);
                if (spawnLocation != null) {
                    SchedulerUtil.teleport(player, spawnLocation);
                    if (teleportSoundEnabled) {
                        player.playSound(spawnLocation, teleportSound, teleportSoundVolume, teleportSoundPitch);
                    }
                    player.sendMessage(ChatColor.GREEN + "You have been randomly teleported!");
                } else {
                    player.sendMessage(ChatColor.RED + "Failed to find a safe location!");
                }
                return true;

            default:
                sender.sendMessage(ChatColor.RED + "Unknown command! Use /randomspawnz [reload|info|spawn]");
                return true;
        }
    }

    /**
     * Shows the settings currently held in the fields, which may differ from the file on disk
     * until a reload is run.
     */
    private void showPluginInfo(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== RandomSPAWNZ Plugin Info ===");
        sender.sendMessage(ChatColor.YELLOW + "Version: " + getDescription().getVersion());
        sender.sendMessage(ChatColor.YELLOW + "Author: " + getDescription().getAuthors().get(0));
        sender.sendMessage(ChatColor.YELLOW + "Use Custom Worlds: " + useCustomWorlds);
        if (useCustomWorlds && !allowedWorlds.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "Allowed Worlds: " + String.join(", ", allowedWorlds));
        }
        if (useBorderSpawn) {
            sender.sendMessage(ChatColor.YELLOW + "Spawn Mode: World Border (margin: " + borderMargin + " blocks)");
        } else {
            sender.sendMessage(ChatColor.YELLOW + "Spawn Range: X(" + minX + " to " + maxX + ") Z(" + minZ + " to " + maxZ + ")");
        }
        sender.sendMessage(ChatColor.YELLOW + "Safe Teleport: " + safeTeleport);
        sender.sendMessage(ChatColor.YELLOW + "Teleport on First Join Only: " + teleportOnFirstJoinOnly);
        sender.sendMessage(ChatColor.YELLOW + "Avoid Barrier Blocks: " + avoidBarrierBlocks);
        sender.sendMessage(ChatColor.YELLOW + "Save Spawn Location: " + saveSpawnLocation);
        sender.sendMessage(ChatColor.YELLOW + "Delayed Teleport: " + delayedTeleport +
                (delayedTeleport ? " (" + teleportDelaySeconds + "s)" : ""));
        sender.sendMessage(ChatColor.YELLOW + "Border Spawn: " + useBorderSpawn);
        sender.sendMessage(ChatColor.YELLOW + "Min Player Distance: " + useMinPlayerDistance +
                (useMinPlayerDistance ? " (" + (int) minPlayerDistanceBlocks + " blocks)" : ""));
        sender.sendMessage(ChatColor.YELLOW + "Time-Only Teleport: " + timeOnlyTeleport +
                (timeOnlyTeleport ? " (ticks " + timeOnlyMinTicks + "\u2013" + timeOnlyMaxTicks + ")" : ""));
        sender.sendMessage(ChatColor.YELLOW + "Teleport Sound: " + teleportSoundEnabled +
                (teleportSoundEnabled ? " (" + teleportSound.name() + ")" : ""));
        sender.sendMessage(ChatColor.YELLOW + "Commands: /randomspawnz [reload|info|spawn]");
    }
}
