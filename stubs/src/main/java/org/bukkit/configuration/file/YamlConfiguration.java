// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML; an item is stored as a map tagged "==: org.bukkit.inventory.ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String ITEM_TAG = "org.bukkit.inventory.ItemStack";

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file reads as empty
        } catch (Exception ex) {
            // Bukkit logs this failure at SEVERE through its own logger; this stub prints a WARN
            // line instead, and prints nothing at all when no server is set.
            if (Bukkit.getServer() != null) Bukkit.getServer().print("[Server] WARN: Cannot load " + file + ": " + ex.getMessage());
        }
        return yaml;
    }

    public YamlConfigurationOptions options() { return options; }

    @Override
    public void loadFromString(String contents) {
        // Text whose root is not a map is silently ignored here, where Bukkit throws
        // InvalidConfigurationException; header comments in the text are not read back either.
        if (new Yaml().load(contents) instanceof Map<?, ?> root) ((Map<?, ?>) fromYaml(root)).forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) createSection(String.valueOf(k), m);
            else set(String.valueOf(k), v);
        });
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults()) {
            defaults.getValues(true).forEach((path, v) -> {
                if (!(v instanceof MemorySection) && !contains(path)) set(path, v);
            });
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder sb = new StringBuilder();
        if (options.header() != null) options.header().lines().forEach(l -> sb.append("# ").append(l).append('\n'));
        if (!map.isEmpty()) sb.append(new Yaml(dump).dump(toYaml(this)));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object v) {
        if (v instanceof Map<?, ?> m) {
            if (ITEM_TAG.equals(m.get("=="))) return ItemStack.deserialize((Map<String, Object>) m);
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), fromYaml(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(fromYaml(x)));
            return out;
        }
        return v;
    }

    private static Object toYaml(Object v) {
        if (v instanceof MemorySection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            s.getValues(false).forEach((k, x) -> out.put(k, toYaml(x)));
            return out;
        }
        if (v instanceof ItemStack it) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_TAG);
            out.putAll(it.serialize());
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(toYaml(x)));
            return out;
        }
        return v;
    }
}
