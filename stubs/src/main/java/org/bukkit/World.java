// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit;

import org.bukkit.block.Block;

/** A world whose terrain is a fixed height map: stone below the top block, air above. */
public class World {

    /** Top blocks, drawn per column: mostly grass, with water, lava, cactus and barrier to avoid. */
    private static final Material[] TOPS = {
        Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK,
        Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK, Material.GRASS_BLOCK,
        Material.GRASS_BLOCK, Material.WATER, Material.WATER, Material.WATER, Material.LAVA,
        Material.LAVA, Material.CACTUS, Material.CACTUS, Material.BARRIER, Material.BARRIER
    };

    private final String name;
    private final WorldBorder border = new WorldBorder(this);
    private long time;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    /** Wraps at a day's 24000 ticks. */
    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    /** The y of the column's top block. */
    public int getHighestBlockYAt(int x, int z) {
        return 60 + (int) (hash(x, z) % 12);
    }

    public Block getBlockAt(int x, int y, int z) {
        int top = getHighestBlockYAt(x, z);
        if (y != top) return new Block(y < top ? Material.STONE : Material.AIR);
        return new Block(TOPS[(int) ((hash(x, z) >>> 8) % TOPS.length)]);
    }

    /** Above the top block at 0, 0. */
    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    private long hash(int x, int z) {
        long h = (name.hashCode() * 31L + x) * 0x9E3779B97F4A7C15L + z;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return (h ^ (h >>> 29)) >>> 1;
    }
}
