// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), GRASS_BLOCK(true), WATER(false), LAVA(false), CACTUS(true), BARRIER(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
