// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile boolean enabled;
    private volatile FileConfiguration config;

    /** Stand-in: called by the server right after it creates the plug-in's main class. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = server.createLogger(description.getName());
        description.getCommands().forEach((name, spec) -> {
            Map<String, Object> s = spec == null ? Map.of() : spec;
            Object aliases = s.get("aliases");
            commands.put(name.toLowerCase(), new PluginCommand(name, (String) s.get("usage"),
                    aliases instanceof List<?> l ? (List<String>) l : aliases == null ? List.of() : List.of(aliases.toString()), this));
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }
    public final Map<String, PluginCommand> commands() { return commands; }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Stand-in: the server enables and disables plug-ins through this. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the config.yml bundled in the jar is not attached as defaults, so keys
        // missing from the data-folder file are not filled from it.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) {
        try {
            URL url = loader instanceof URLClassLoader u ? u.findResource(name) : loader.getResource(name);
            return url == null ? null : url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void saveResource(String name, boolean replace) {
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            // An existing file is kept without a word, where Bukkit logs a warning that it already
            // exists.
            if (out.exists() && !replace) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Bukkit logs a failed copy at SEVERE and returns; this stub throws instead.
            throw new UncheckedIOException(ex);
        }
    }
}
