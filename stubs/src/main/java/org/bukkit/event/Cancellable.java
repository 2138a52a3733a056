// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
