// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** The server moves the player to the respawn location once the listeners are done. */
public class PlayerRespawnEvent {

    private final Player player;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        this.player = player;
        this.respawnLocation = respawnLocation;
    }

    public Player getPlayer() {
        return player;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    public void setRespawnLocation(Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }
}
