// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

/** One per name for the server's run; what it is sent and hears is printed and kept. */
public class Player implements Entity, CommandSender {

    private final Server server;
    private final String name;
    private Location location;
    private Location bedSpawn;
    private boolean online;
    private boolean joined;
    private boolean playedBefore;
    /** Messages (colour codes stripped) and sound names the player got, for tests. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> sounds = new ArrayList<>();

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public void setOnline(boolean online) {
        if (online) {
            playedBefore = joined;
            joined = true;
        }
        this.online = online;
    }

    /** The same for a name across restarts, as on an offline-mode server. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(ChatColor.stripColor(message));
        server.print(name + " got: " + ChatColor.stripColor(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
        server.print(name + " hears " + sound.name());
    }

    public boolean teleport(Location destination) {
        location = destination.clone();
        server.print(name + " teleported to " + location.getWorld().getName() + " "
                + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
        return true;
    }

    public Location getLocation() {
        return location.clone();
    }

    public org.bukkit.World getWorld() {
        return location.getWorld();
    }

    public Location getBedSpawnLocation() {
        return bedSpawn;
    }

    public void setBedSpawnLocation(Location bedSpawn) {
        this.bedSpawn = bedSpawn;
    }
}
