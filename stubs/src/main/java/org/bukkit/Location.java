// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {

    private final World world;
    private double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    /**
     * Two locations with null worlds get a distance here; Bukkit's Location throws an
     * IllegalArgumentException when either world is null.
     */
    public double distance(Location other) {
        if (other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + other.world.getName());
        }
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
