// Stand-in for the Paper server API (not the real API): only the members PlayerReport and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Class<?> type, Listener listener, Method method, boolean ignoreCancelled, Plugin plugin) {}

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Stand-in: the server adds each plug-in it loads. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** In load order. */
    public List<Plugin> getPluginList() {
        synchronized (plugins) {
            return new ArrayList<>(plugins.values());
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here, where Bukkit also picks up the listener class's own
        // non-public handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Handler(m.getParameterTypes()[0], listener, m, h.ignoreCancelled(), plugin));
        }
    }

    /** Stand-in: drops the listeners of a plug-in being disabled. */
    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void callEvent(Event event) {
        // Handlers run in registration order with no EventPriority sorting, and those of a
        // disabled plug-in still run, unlike Bukkit.
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                Bukkit.getServer().report("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                Bukkit.getServer().report("Could not pass event to " + h.plugin().getName(), ex);
            }
        }
    }
}
