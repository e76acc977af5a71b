/*
 * Routes scheduling and teleport calls either to the Bukkit scheduler or to Folia's per-entity and
 * global region schedulers, picking the branch once when the class loads. A static initializer
 * looks up the Folia classes and methods by reflection and records the result in the FOLIA flag.
 * Every public method checks that flag and, on Folia, calls the cached Method objects, wrapping
 * each Runnable in a Consumer and clamping delays to at least one tick. Scheduled work comes back
 * as a Task whose cancel forwards to either the BukkitTask or the Folia ScheduledTask, so callers
 * hold one handle type on both platforms.
 */
package com.Welbetix.RandomSPAWNZ;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Small compatibility helper so the plugin works on both Paper/Spigot (BukkitScheduler / direct Player#teleport)
 * and Folia (region threads / EntityScheduler / Entity#teleportAsync).
 * <p>
 * Detection is reflective; when the Folia classes are not present the Folia branch is never taken.
 */
public final class SchedulerUtil {

    /** A cancellable handle to a scheduled task, regardless of the underlying scheduler. */
    public interface Task {
        /**
         * Cancels the underlying task; the Folia-backed version rethrows a reflection failure as
         * an unchecked RuntimeException.
         */
        void cancel();
    }

    /**
     * Assigned exactly once in the static initializer, and true only if every Folia class and
     * method below was found; every read of the reflective fields sits behind this flag.
     */
    private static final boolean FOLIA;

    /**
     * Cached reflective handles into the Folia API, filled by the static initializer; on a
     * non-Folia server they stay null, or partly filled if lookup stopped midway, and are never
     * invoked.
     */
    private static Method playerGetScheduler;
    private static Method entitySchedulerRunDelayed;
    private static Method entitySchedulerRunAtFixedRate;
    private static Method bukkitGetGlobalScheduler;
    private static Method globalSchedulerRunDelayed;
    private static Method globalSchedulerRunAtFixedRate;
    private static Method scheduledTaskCancel;
    private static Method entityTeleportAsync;

    static {
        // Collected in a local first because a static final field can be assigned only once, and
        // the catch branch must still be able to settle on false.
        boolean folia = false;
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, which jumps
            // straight to the catch and leaves folia false.
            Class<?> regionizedServer = Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            Class<?> scheduledTaskClass = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
            Class<?> entitySchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            Class<?> globalSchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");

            if (regionizedServer != null) {
                playerGetScheduler = Player.class.getMethod("getScheduler");
                // Parameter types follow the EntityScheduler signature: plugin, task consumer,
                // retired callback, delay.
                entitySchedulerRunDelayed = entitySchedulerClass.getMethod("runDelayed",
                        Plugin.class, Consumer.class, Runnable.class, long.class);
                entitySchedulerRunAtFixedRate = entitySchedulerClass.getMethod("runAtFixedRate",
                        Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
                bukkitGetGlobalScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
                globalSchedulerRunDelayed = globalSchedulerClass.getMethod("runDelayed",
                        Plugin.class, Consumer.class, long.class);
                globalSchedulerRunAtFixedRate = globalSchedulerClass.getMethod("runAtFixedRate",
                        Plugin.class, Consumer.class, long.class, long.class);
                scheduledTaskCancel = scheduledTaskClass.getMethod("cancel");
                entityTeleportAsync = Entity.class.getMethod("teleportAsync", Location.class);
                // Reached only after every lookup above succeeded, so a true flag means none of
                // the cached Method fields is null.
                folia = true;
            }
        } catch (Throwable ignored) {
            // Not a Folia server (or the relevant classes are missing) — fall back to the Bukkit scheduler.
            folia = false;
        }
        FOLIA = folia;
    }

    private SchedulerUtil() {
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    private static Task wrapBukkit(BukkitTask task) {
        // The method reference binds this BukkitTask, so cancel delegates straight to
        // BukkitTask#cancel.
        return task::cancel;
    }

    private static Task wrapFolia(Object foliaTask) {
        return () -> {
            try {
                // An exception thrown by cancel itself arrives wrapped in
                // InvocationTargetException, a ReflectiveOperationException, and is caught below.
                scheduledTaskCancel.invoke(foliaTask);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to cancel Folia scheduled task", e);
            }
        };
    }

    /**
     * Teleports a player. On Folia this uses {@code Entity#teleportAsync}; on Bukkit it's a plain
     * synchronous teleport.
     */
    public static void teleport(Player player, Location destination) {
        if (FOLIA) {
            try {
                // The future returned by teleportAsync is not kept, so this returns without
                // waiting for the teleport to finish.
                entityTeleportAsync.invoke(player, destination);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to teleport player on Folia", e);
            }
        } else {
            // Plain synchronous teleport on the calling thread; its boolean result is not used.
            player.teleport(destination);
        }
    }

    /** Schedules {@code task} to run once for {@code player} (on Folia via its entity scheduler), after {@code delayTicks}. */
    public static Task runAtPlayerLater(Plugin plugin, Player player, Runnable task, long delayTicks) {
        if (FOLIA) {
            try {
                // Each player has its own EntityScheduler, so the task runs on the region thread
                // that owns the player when it fires.
                Object entityScheduler = playerGetScheduler.invoke(player);
                // Folia hands the ScheduledTask to the consumer; it is ignored and only the
                // Runnable runs.
                Consumer<Object> consumer = scheduledTask -> task.run();
                // The retired callback is passed as null. Folia rejects delays below one tick, so
                // a requested delay of 0 becomes 1 here, while the Bukkit branch passes 0
                // unchanged.
                Object foliaTask = entitySchedulerRunDelayed.invoke(entityScheduler, plugin, consumer, null,
                        Math.max(1L, delayTicks));
                return wrapFolia(foliaTask);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to schedule Folia entity task", e);
            }
        }
        // Outside Folia the player argument is unused and the task runs on the main server thread.
        return wrapBukkit(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    /** Schedules {@code task} to repeat for {@code player} (on Folia via its entity scheduler). */
    public static Task runAtPlayerTimer(Plugin plugin, Player player, Runnable task, long initialDelayTicks, long periodTicks) {
        if (FOLIA) {
            try {
                Object entityScheduler = playerGetScheduler.invoke(player);
                Consumer<Object> consumer = scheduledTask -> task.run();
                // Both values clamp to at least 1, e.g. a request of (0, 20) is scheduled as (1,
                // 20) on Folia but stays (0, 20) on Bukkit.
                Object foliaTask = entitySchedulerRunAtFixedRate.invoke(entityScheduler, plugin, consumer, null,
                        Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
                return wrapFolia(foliaTask);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to schedule Folia entity task", e);
            }
        }
        return wrapBukkit(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks));
    }

    /** Schedules {@code task} once on the global region (independent from any particular entity's region). */
    public static Task runGlobalLater(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            try {
                // getGlobalRegionScheduler is static, so the receiver passed to invoke is null.
                Object globalScheduler = bukkitGetGlobalScheduler.invoke(null);
                Consumer<Object> consumer = scheduledTask -> task.run();
                // The global scheduler takes no retired callback, so this call has one argument
                // fewer than the entity version.
                Object foliaTask = globalSchedulerRunDelayed.invoke(globalScheduler, plugin, consumer, Math.max(1L, delayTicks));
                return wrapFolia(foliaTask);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to schedule Folia global task", e);
            }
        }
        // On Bukkit the global and per-player one-shot variants reduce to the same main-thread
        // call.
        return wrapBukkit(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    /** Schedules {@code task} to repeat on the global region. */
    public static Task runGlobalTimer(Plugin plugin, Runnable task, long initialDelayTicks, long periodTicks) {
        if (FOLIA) {
            try {
                Object globalScheduler = bukkitGetGlobalScheduler.invoke(null);
                Consumer<Object> consumer = scheduledTask -> task.run();
                // Clamping matches runAtPlayerTimer, so a zero initial delay or period becomes one
                // tick on Folia.
                Object foliaTask = globalSchedulerRunAtFixedRate.invoke(globalScheduler, plugin, consumer,
                        Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
                return wrapFolia(foliaTask);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Failed to schedule Folia global task", e);
            }
        }
        // Bukkit accepts the raw values, including a zero initial delay, which runs the first
        // execution on the next tick.
        return wrapBukkit(Bukkit.getScheduler().runTaskTimer(plugin, task, initialDelayTicks, periodTicks));
    }
}
