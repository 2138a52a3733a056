// Stand-in for PlaceholderAPI (not the real plug-in): installed in the stand-in server, it resolves %identifier_params% through registered expansions.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

/** The installed PlaceholderAPI plug-in, as the plug-in manager lists it. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
}
