// Stand-in for the Paper server (not the real server): the start. It loads every jar in plugins/
// and reads console lines from standard input; see README.md for the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class Console {
    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out);
        server.loadPlugins();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // the line ran in handle
        }
        server.shutdown();
        System.exit(0);
    }

    /** Runs one console line on the main thread (wait sleeps here); false after "stop". */
    public boolean handle(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "stop" -> {
                    return false;
                }
                case "wait" -> Thread.sleep(Long.parseLong(w[1]));
                case "join" -> server.callSync(() -> {
                    boolean op = w.length > 2 && w[2].equals("op");
                    Set<String> perms = w.length > 2 && !op
                            ? Stream.of(w[2].split(",")).map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet())
                            : Set.of();
                    server.join(w[1], op, perms);
                });
                case "quit" -> server.callSync(() -> server.quit(online(w[1])));
                case "move" -> server.callSync(() -> online(w[1]).teleport(new Location(server.world(w[2]),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]))));
                case "click" -> server.callSync(() -> {
                    Player p = online(w[1]);
                    if (p.getOpenInventory() == null) {
                        server.print("[Server] " + p.getName() + " has no inventory open");
                        return;
                    }
                    ClickType type = w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                    // Bukkit's InventoryClickEvent has no three-argument constructor, because the
                    // real ones also take the slot type and an InventoryAction, so this event
                    // carries only the view, raw slot and click type.
                    server.getPluginManager().callEvent(new InventoryClickEvent(p.getOpenInventory(), Integer.parseInt(w[2]), type));
                });
                case "papi" -> server.callSync(() -> {
                    OfflinePlayer p = server.getOfflinePlayerIfCached(w[1]);
                    server.print("[papi] " + PlaceholderAPI.setPlaceholders(p, line.substring(line.indexOf(w[1]) + w[1].length()).trim()));
                });
                default -> {
                    int slash = line.indexOf(" /");
                    if (w.length < 2 || !w[1].startsWith("/")) throw new IllegalArgumentException("unknown line");
                    CommandSender sender = w[0].equals("console") ? server.getConsoleSender() : online(w[0]);
                    server.callSync(() -> server.dispatchCommand(sender, line.substring(slash + 2)));
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            server.print("[Server] Cannot run \"" + line + "\": " + ex.getMessage());
        }
        return true;
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }
}
