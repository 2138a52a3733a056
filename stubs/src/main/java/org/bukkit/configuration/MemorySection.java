// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** A section of a configuration: values under keys, where a path joins keys with '.'. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof MemorySection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    /**
     * With no defaults section, contains and isSet agree here; Bukkit's contains also counts
     * defaults, which isSet ignores.
     */
    @Override
    public boolean contains(String path) { return get(path, null) != null; }

    @Override
    public boolean isSet(String path) { return contains(path); }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up the key "" here, where Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        return map.get(path.substring(0, dot)) instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    /** A map is kept as a plain value, as the server keeps it; createSection makes a section of it. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(map.get(head) instanceof MemorySection)) {
                if (value == null) return;
                map.put(head, new MemorySection());
            }
            ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return createSection(path, Map.of());
    }

    /** Nested maps become sections too. */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        MemorySection s = new MemorySection();
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) s.createSection(String.valueOf(k), m);
            else s.set(String.valueOf(k), v);
        });
        set(path, s);
        return s;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, null);
        // A section gives the default here; Bukkit's getString returns the toString of any
        // non-null value.
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    @Override
    public int getInt(String path, int def) { return get(path, null) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path, long def) { return get(path, null) instanceof Number n ? n.longValue() : def; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path, null) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public ItemStack getItemStack(String path) { return get(path, null) instanceof ItemStack it ? it : null; }
}
