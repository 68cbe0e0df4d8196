// Stand-in for the Hytale server: the event bindings to send: selector -> data.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UIEventBuilder {
    public final List<Map.Entry<String, EventData>> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(Map.entry(selector, data));
    }
}
