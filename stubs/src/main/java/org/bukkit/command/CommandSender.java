// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
