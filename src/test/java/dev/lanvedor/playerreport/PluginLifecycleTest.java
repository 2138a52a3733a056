/*
 * Starts a server with the plugin and waits for it to enable, then checks that the four data
 * files, the PlaceholderAPI hook line and the bStats config all appear. It then sends both
 * commands from the console, closes the server, and requires the disabled line with no printed
 * ERROR or missing lang key.
 */
package dev.lanvedor.playerreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @Test
    void loadsEnablesRoutesCommandsAndDisablesCleanly(@TempDir Path dir) throws Exception {
        TestServer s = new TestServer(dir, Map.of());
        s.await("[PlayerReport] PlayerReport enabled");
        // Each file name is also the assertion message, so a failure names the file that was not
        // written.
        for (String file : new String[]{"config.yml", "lang.yml", "rewards.yml", "reports.yml"}) {
            assertTrue(new File(s.dataFolder, file).isFile(), file);
        }
        s.await("[PlayerReport] PlaceholderAPI integration enabled.");
        assertTrue(new File(s.dir.toFile(), "plugins/bStats/config.yml").isFile(), "bStats started");

        // Both executors answer the console with their own only-in-game message.
        s.run("console /report Alex hacking", "console /reports");
        s.await("[Console] [PlayerReport] Only players can use this command.", 2);

        s.close();
        s.await("[PlayerReport] PlayerReport disabled");
        assertEquals(0, s.count("ERROR"), String.join("\n", s.printed()));
        assertEquals(0, s.count("Missing lang key"));
    }
}
