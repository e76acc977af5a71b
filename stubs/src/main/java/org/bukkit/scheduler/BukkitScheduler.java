// Stand-in for the Minecraft server's API (Bukkit), not the real one: only what the plug-ins call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's ticks. */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 or less runs the task once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        tick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick == tick) {
                task.task.run();
                task.nextTick += task.period;
            }
            if (task.cancelled || task.nextTick <= tick) tasks.remove(task);
        }
    }
}
