// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static World getWorld(String name) {
        for (World world : server.worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    /** The main world comes first. */
    public static List<World> getWorlds() {
        return server.worlds;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
