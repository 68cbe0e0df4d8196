// Stand-in for the Hytale server: the key/value pairs an event binding sends; a key starting
// with @ takes the current value of the #Element.Property it names.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    public final Map<String, String> pairs = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) { pairs.put(key, value); return this; }
}
