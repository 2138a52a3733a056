// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package io.papermc.paper.threadedregions.scheduler;

/** Folia only: the stand-in is not Folia, so nothing hands one out. */
public interface ScheduledTask {
    void cancel();
}
