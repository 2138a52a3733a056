// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml declares: name, version, main class, authors, commands and permission defaults. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream in) {
        this.yml = new Yaml().load(in);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.yml = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        Object authors = yml.get("authors");
        return authors instanceof List<?> l ? (List<String>) l : yml.containsKey("author") ? List.of(String.valueOf(yml.get("author"))) : List.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    }

    /** The permission nodes declared with "default: true", lower-cased. */
    @SuppressWarnings("unchecked")
    public Set<String> getDefaultTruePermissions() {
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        return perms.entrySet().stream()
                .filter(e -> e.getValue() != null && Boolean.TRUE.equals(e.getValue().get("default")))
                .map(e -> e.getKey().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
    }
}
