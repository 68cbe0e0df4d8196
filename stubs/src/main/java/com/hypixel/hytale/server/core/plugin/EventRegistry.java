// Stand-in for the Hytale server: a plugin's event listeners.
package com.hypixel.hytale.server.core.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class EventRegistry {
    private final List<Map.Entry<Class<?>, Consumer<Object>>> listeners = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void register(Class<E> type, Consumer<E> listener) { listeners.add(Map.entry(type, (Consumer<Object>) listener)); }

    /** host: hands the event to each listener of its type. */
    public void dispatch(Object event) {
        for (Map.Entry<Class<?>, Consumer<Object>> l : listeners) if (l.getKey().isInstance(event)) l.getValue().accept(event);
    }
}
