// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, MIDDLE
}
