// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {
    /** Folia only; the stand-in is not Folia and returns null. */
    EntityScheduler getScheduler();
}
