// Stand-in for the Hytale server: a custom page and, as its host, the client's view of it: the
// appended UI documents, each value set and each event binding. A command naming an element that
// no appended document declares is refused, as the client refuses it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bson.BsonDocument;
import org.bson.BsonString;

public abstract class InteractiveCustomUIPage<T> {
    private static final Pattern DECLARED = Pattern.compile("\\b[A-Z]\\w*\\s+#(\\w+)\\s*\\{");
    private static final Pattern SELECTED = Pattern.compile("#(\\w+)(?:\\[(\\d+)])?");

    protected final PlayerRef playerRef;
    private final BuilderCodec<T> codec;
    PageManager manager;
    Ref<EntityStore> ref;
    Store<EntityStore> store;
    private final List<Map.Entry<String, Set<String>>> documents = new ArrayList<>(); // parent -> declared ids
    private final Map<String, Integer> children = new HashMap<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef; this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {}
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {}

    /** closes the page; onDismiss is not called. */
    protected void close() { if (isOpen()) manager.page = null; }
    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder events, boolean clear) { if (isOpen()) apply(cmd, events); }

    private boolean isOpen() { return manager != null && manager.page == this; }

    void apply(UICommandBuilder cmd, UIEventBuilder events) {
        for (String[] c : cmd.commands) {
            String sel = c[1];
            if (sel != null) check(sel);
            switch (c[0]) {
                case "append":
                    documents.add(Map.entry(sel == null ? "" : sel, load(c[2])));
                    if (sel != null) children.merge(sel, 1, Integer::sum);
                    break;
                case "set": values.put(sel, c[2]); break;
                default: // clear
                    documents.removeIf(d -> d.getKey().equals(sel));
                    children.remove(sel);
                    values.keySet().removeIf(k -> k.startsWith(sel + "["));
                    bindings.keySet().removeIf(k -> k.startsWith(sel + "["));
            }
        }
        for (Map.Entry<String, EventData> b : events.bindings) { check(b.getKey()); bindings.put(b.getKey(), b.getValue()); }
    }

    private Set<String> load(String document) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("Common/UI/Custom/" + document)) {
            if (in == null) throw error("missing document " + document);
            Set<String> ids = new HashSet<>();
            Matcher m = DECLARED.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) ids.add(m.group(1));
            return ids;
        } catch (java.io.IOException e) { throw error(e.toString()); }
    }

    /** every #Id in the selector is declared, and every #Id[n] has an n-th appended child. */
    private void check(String selector) {
        Matcher m = SELECTED.matcher(selector);
        while (m.find()) {
            String id = m.group(1);
            if (documents.stream().noneMatch(d -> d.getValue().contains(id)))
                throw error("no element #" + id + " in " + selector);
            if (m.group(2) != null && Integer.parseInt(m.group(2)) >= children.getOrDefault("#" + id, 0))
                throw error("no child " + m.group() + " in " + selector);
        }
    }

    private static IllegalStateException error(String text) {
        System.err.println("UI error: " + text);
        return new IllegalStateException(text);
    }

    /* ---- host: what the player does on the page ---- */
    public void type(String element, String value) { check(element + ".Value"); values.put(element + ".Value", value); }

    public void click(String selector) {
        EventData data = bindings.get(selector);
        if (data == null) throw error("nothing bound to " + selector);
        BsonDocument doc = new BsonDocument();
        data.pairs.forEach((k, v) -> {
            String value = k.startsWith("@") ? values.get(v) : v;
            if (value != null) doc.put(k, new BsonString(value));
        });
        handleDataEvent(ref, store, codec.decode(doc));
    }

    public void dismiss() { close(); onDismiss(ref, store); }

    public Map<String, String> values() { return values; }
}
