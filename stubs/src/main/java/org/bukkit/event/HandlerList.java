// Stand-in for the Bukkit/Paper API, which no registry serves here: only the members the plug-in and bStats call.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the registered listeners' handler methods. register and call serve the stand-in
 * server's plugin manager.
 */
public class HandlerList {

    private static final Map<Listener, List<Method>> HANDLERS = new LinkedHashMap<>();

    public static synchronized void register(Listener listener) {
        List<Method> methods = new ArrayList<>();
        // Only public methods, inherited ones included, are found here. Bukkit also registers the
        // non-public handlers that the listener class declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                methods.add(method);
            }
        }
        HANDLERS.put(listener, methods);
    }

    public static synchronized void unregisterAll(Listener listener) {
        HANDLERS.remove(listener);
    }

    public static void call(Event event) {
        List<Map.Entry<Listener, List<Method>>> entries;
        synchronized (HandlerList.class) {
            entries = new ArrayList<>(HANDLERS.entrySet());
        }
        // Handlers run in registration order. This annotation has no priority, which Bukkit uses
        // to order handlers.
        for (Map.Entry<Listener, List<Method>> entry : entries) {
            for (Method method : entry.getValue()) {
                if (!method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(entry.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException ex) {
                    Logger.getLogger("").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + entry.getKey().getClass().getName(), ex.getCause() != null ? ex.getCause() : ex);
                }
            }
        }
    }
}
