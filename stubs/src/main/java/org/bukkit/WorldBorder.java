// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

/** Centred on 0, 0; a new world's size until the console sets another. */
public class WorldBorder {

    private final World world;
    private double size = 59999968;

    public WorldBorder(World world) {
        this.world = world;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public Location getCenter() {
        return new Location(world, 0, 0, 0);
    }
}
