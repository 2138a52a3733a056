// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Folia only: the stand-in is not Folia, so nothing hands one out. */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
