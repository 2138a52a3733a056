package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

/**
 * The stand-in server with PlayerReport loaded from the built jar through its plugin.yml, as the
 * start loads the jar. The shipped config.yml is used with the given keys changed.
 */
final class TestServer implements AutoCloseable {
    final Path dir;
    final File dataFolder;
    Server server;
    private Console console;

    TestServer(Path dir, Map<String, Object> config) throws IOException {
        this.dir = dir;
        this.dataFolder = dir.resolve("plugins/PlayerReport").toFile();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        cfg.set("updates.checkUrl", "http://localhost:1/update");
        cfg.set("reporting.cooldownSeconds", 0);
        config.forEach(cfg::set);
        cfg.save(new File(dataFolder, "config.yml"));
        start();
    }

    void start() {
        server = new Server(dir.resolve("plugins").toFile(), System.out);
        server.loadPlugin(new File("target/PlayerReport-1.0.0.jar"));
        server.loadPlugins();
        console = new Console(server);
    }

    void restart() {
        server.shutdown();
        start();
    }

    /** Runs console lines as the start reads them. */
    void run(String... lines) {
        for (String line : lines) console.handle(line);
    }

    List<String> printed() {
        return server.printed();
    }

    long count(String text) {
        return printed().stream().filter(l -> l.contains(text)).count();
    }

    /** Waits up to five seconds until a printed line contains the text, and returns that line. */
    String await(String text) {
        return await(text, 1);
    }

    /** Waits until the text has been printed the given number of times, and returns the last line. */
    String await(String text, int times) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<String> hits = printed().stream().filter(l -> l.contains(text)).toList();
            if (hits.size() >= times) return hits.get(times - 1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return fail("never printed " + times + "x: " + text + "\n" + String.join("\n", printed()));
    }

    @Override
    public void close() {
        server.shutdown();
    }

    /** Stops the server and fails when a missing lang key or an error was printed. */
    void closeCleanly() {
        close();
        assertEquals(0, count("Missing lang key") + count("ERROR"), String.join("\n", printed()));
    }
}
