// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The stand-in server: one main thread that runs scheduled tasks every 50 ms tick, players and
 * worlds, plug-ins loaded from jars in plugins/, and a printout of everything players see.
 */
public class Server {
    private final File pluginsDir;
    /** Each player who ever joined, one name a line, beside plugins/. */
    private final File playersFile;
    private final PrintStream out;
    private final List<String> printed = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final MainThread scheduler = new MainThread();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, Player> knownPlayers = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("[Console] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public Server(File pluginsDir, PrintStream out) {
        this.pluginsDir = pluginsDir;
        this.out = out;
        this.playersFile = new File(pluginsDir.getAbsoluteFile().getParentFile(), "players.txt");
        Bukkit.setServer(this);
        world("world");
        try {
            if (playersFile.isFile()) Files.readAllLines(playersFile.toPath(), StandardCharsets.UTF_8).forEach(this::known);
        } catch (IOException ex) {
            report("Could not read " + playersFile, ex);
        }
        JavaPlugin papi = new PlaceholderAPIPlugin();
        papi.init(this, new PluginDescriptionFile("PlaceholderAPI", "2.11.6", PlaceholderAPIPlugin.class.getName()),
                new File(pluginsDir, "PlaceholderAPI"), getClass().getClassLoader());
        pluginManager.addPlugin(papi);
        scheduler.thread.start();
    }

    // ── Output ────────────────────────────────────────────────────────────

    public void print(String line) {
        synchronized (printed) {
            printed.add(line);
            out.println(line);
        }
    }

    /** Everything printed so far. */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public void report(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        if (t != null) t.printStackTrace(new PrintWriter(sw));
        print("[Server] ERROR: " + message + (t == null ? "" : "\n" + sw.toString().stripTrailing()));
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel() == Level.WARNING ? "WARN: " : r.getLevel() + ": ";
                if (r.getThrown() != null) report("[" + name + "] " + r.getMessage(), r.getThrown());
                else print("[" + name + "] " + level + r.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    // ── Plug-ins ──────────────────────────────────────────────────────────

    /** Loads every jar in plugins/ the way a server does, then enables them all. */
    public void loadPlugins() {
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            // Jars load in file-name order only; Bukkit orders plug-ins by their depend,
            // softdepend and loadbefore entries, which play no part here.
            Arrays.sort(jars);
            for (File jar : jars) loadPlugin(jar);
        }
        for (Plugin p : pluginManager.getPluginList()) enablePlugin((JavaPlugin) p);
    }

    /** Reads plugin.yml from a jar (or a classes folder), creates the main class and hands it its description. */
    public JavaPlugin loadPlugin(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + file);
            PluginDescriptionFile desc;
            try (var in = yml.openStream()) {
                desc = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, desc, new File(pluginsDir, desc.getName()), loader);
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (Exception ex) {
            report("Could not load " + file, ex);
            return null;
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        callSync(() -> {
            print("[Server] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                report("Error occurred while enabling " + plugin.getName(), t);
                disablePlugin(plugin);
            }
        });
    }

    public void disablePlugin(JavaPlugin plugin) {
        callSync(() -> {
            if (!plugin.isEnabled()) return;
            print("[Server] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                report("Error occurred while disabling " + plugin.getName(), t);
            }
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterAll(plugin);
        });
    }

    /** Disables every plug-in, then stops the main thread. */
    public void shutdown() {
        List<Plugin> plugins = pluginManager.getPluginList();
        Collections.reverse(plugins);
        for (Plugin p : plugins) disablePlugin((JavaPlugin) p);
        scheduler.running = false;
        try {
            scheduler.thread.join(2000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isDefaultPermission(String node) {
        for (Plugin p : pluginManager.getPluginList()) {
            if (p.getDescription().getDefaultTruePermissions().contains(node)) return true;
        }
        return false;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    /** Folia only: this stand-in is not Folia. */
    public GlobalRegionScheduler getGlobalRegionScheduler() { return null; }
    /** Folia only: this stand-in is not Folia. */
    public RegionScheduler getRegionScheduler() { return null; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    // ── Commands ──────────────────────────────────────────────────────────

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[Server] " + sender.getName() + " issued server command: /" + commandLine);
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (label.equals("say") && parts.length > 1) {
            print("[Broadcast] [" + sender.getName() + "] " + commandLine.trim().substring(4).trim());
            return true;
        }
        PluginCommand command = findCommand(label);
        // No permission is checked before the executor runs, unlike Bukkit, which first tests any
        // permission set on the command.
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // An exception from the executor is reported and turned into a message to the sender here;
        // Bukkit's dispatchCommand instead throws a CommandException to its caller.
        try {
            if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable t) {
            report("Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private PluginCommand findCommand(String label) {
        for (Plugin p : pluginManager.getPluginList()) {
            for (PluginCommand c : ((JavaPlugin) p).commands().values()) {
                if (c.getName().equalsIgnoreCase(label) || c.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return c;
            }
        }
        return null;
    }

    // ── Players and worlds ────────────────────────────────────────────────

    public World getWorld(String name) { return worlds.get(name); }

    /** The world of that name, created when it does not exist yet. */
    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** The player of that name, known from now on; offline until they join. */
    private Player known(String name) {
        return knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(name, new Location(world("world"), 0.5, 64, 0.5)));
    }

    public Player join(String name, boolean op, Set<String> permissions) {
        if (getOfflinePlayerIfCached(name) == null) {
            try {
                Files.writeString(playersFile.toPath(), name + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                report("Could not write " + playersFile, ex);
            }
        }
        Player p = known(name);
        p.join(op, permissions);
        print("[Server] " + p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(Player p) {
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.quit();
        print("[Server] " + p.getName() + " left the game");
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A fresh snapshot that later joins and quits do not change, unlike Bukkit's live,
        // unmodifiable view of the online players.
        return knownPlayers.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player p = knownPlayers.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** A player who has joined before, online or not, or null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return knownPlayers.get(name.toLowerCase(Locale.ROOT));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        for (Player p : knownPlayers.values()) if (p.getUniqueId().equals(uuid)) return p;
        return new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return uuid; }
            @Override public boolean isOnline() { return false; }
        };
    }

    // ── Main thread ───────────────────────────────────────────────────────

    public boolean isPrimaryThread() { return Thread.currentThread() == scheduler.thread; }

    /** Runs the work on the main thread and waits for it. */
    public void callSync(Runnable work) {
        if (isPrimaryThread()) {
            work.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                work.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private final class MainThread implements BukkitScheduler {
        private final List<Task> tasks = new ArrayList<>();
        private final Thread thread = new Thread(this::loop, "Server thread");
        private volatile boolean running = true;
        private volatile long tick;

        private final class Task implements BukkitTask {
            private final Plugin plugin;
            private final Runnable work;
            private final long period;
            private long next;
            private volatile boolean cancelled;

            Task(Plugin plugin, Runnable work, long delay, long period) {
                this.plugin = plugin;
                this.work = work;
                this.next = tick + Math.max(1, delay);
                this.period = period;
            }

            @Override public void cancel() { cancelled = true; }
        }

        private void loop() {
            while (running) {
                long start = System.nanoTime();
                long now = ++tick;
                List<Task> due;
                synchronized (tasks) {
                    tasks.removeIf(t -> t.cancelled);
                    due = tasks.stream().filter(t -> t.next <= now).toList();
                }
                for (Task t : due) {
                    if (t.cancelled) continue;
                    try {
                        t.work.run();
                    } catch (Throwable ex) {
                        report("Task of " + (t.plugin == null ? "the server" : t.plugin.getName()) + " threw an exception", ex);
                    }
                    if (t.period > 0) t.next = now + t.period; else t.cancelled = true;
                }
                long sleepMs = 50 - (System.nanoTime() - start) / 1_000_000L;
                try {
                    if (sleepMs > 0) Thread.sleep(sleepMs);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }

        private BukkitTask add(Plugin plugin, Runnable work, long delay, long period) {
            Task t = new Task(plugin, work, delay, period);
            synchronized (tasks) {
                tasks.add(t);
            }
            return t;
        }

        void cancelTasks(Plugin plugin) {
            synchronized (tasks) {
                tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); });
            }
        }

        @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
        @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
        /**
         * A period of zero or less repeats every tick here; Bukkit raises 0 to 1 but runs a task
         * with a negative period only once.
         */
        @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    }
}
