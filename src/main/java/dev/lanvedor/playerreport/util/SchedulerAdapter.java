/*
 * Hides the difference between Folia's region-based schedulers and the classic Bukkit scheduler
 * behind one set of methods. On Folia, work goes to the entity's own scheduler, the region that
 * owns a location, or the global region; otherwise each call becomes a main-thread Bukkit task.
 * Folia is detected once at class load by probing for its RegionizedServer class. Repeating timers
 * return a TaskHandle, so callers can cancel them without knowing which scheduler created the
 * task.
 */
package dev.lanvedor.playerreport.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerAdapter {
    /**
     * Evaluated once when the class is initialized and reused by every call.
     */
    private static final boolean FOLIA = checkFolia();

    private final JavaPlugin plugin;

    private static boolean checkFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public SchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public void runSync(Runnable runnable) {
        if (FOLIA) {
            // Folia passes the ScheduledTask to the lambda; it is ignored and the runnable is
            // called.
            plugin.getServer().getGlobalRegionScheduler().run(plugin, task -> runnable.run());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    public void runForEntity(Entity entity, Runnable runnable) {
        if (FOLIA) {
            if (entity != null) {
                // A null task means the entity is retired; fall back to the global scheduler
                ScheduledTask task = entity.getScheduler().run(plugin, t -> runnable.run(), null);
                if (task != null) return;
            }
            // Reached with a null entity, or when the entity scheduler refused the task.
            plugin.getServer().getGlobalRegionScheduler().run(plugin, t -> runnable.run());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    public void runLaterForEntity(Entity entity, Runnable runnable, long delayTicks) {
        if (FOLIA) {
            if (entity != null) {
                ScheduledTask task = entity.getScheduler().runDelayed(plugin, t -> runnable.run(), null, delayTicks);
                // Same retired-entity fallback as runForEntity; the global scheduler keeps the
                // same delay.
                if (task != null) return;
            }
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> runnable.run(), delayTicks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, runnable, delayTicks);
        }
    }

    public TaskHandle runGlobalTimer(Runnable runnable, long initialDelayTicks, long periodTicks) {
        if (FOLIA) {
            ScheduledTask task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(
                    plugin,
                    t -> runnable.run(),
                    initialDelayTicks,
                    periodTicks
            );
            // Both branches wrap the scheduler's own cancel method as a TaskHandle through a
            // method reference.
            return task::cancel;
        }

        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, runnable, initialDelayTicks, periodTicks);
        return task::cancel;
    }

    public void runRegion(Location location, Runnable runnable) {
        if (FOLIA) {
            // A missing location or world can't select a region, so the task goes to the global
            // region instead.
            if (location == null || location.getWorld() == null) {
                plugin.getServer().getGlobalRegionScheduler().run(plugin, t -> runnable.run());
                return;
            }
            plugin.getServer().getRegionScheduler().run(plugin, location, t -> runnable.run());
        } else {
            // Without Folia the location is ignored and the task runs on the main thread on the
            // next tick.
            plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * Single-method interface, so a method reference such as task::cancel implements it.
     */
    public interface TaskHandle {
        void cancel();
    }
}
