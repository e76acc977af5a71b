// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT, ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING
}
