// Stand-in for the Hytale server: a plugin, and how the server loads it from its manifest.json.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public abstract class JavaPlugin {
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    public JavaPlugin(JavaPluginInit init) {}

    protected void setup() {}
    protected void shutdown() {}

    public CommandRegistry getCommandRegistry() { return commandRegistry; }
    public EventRegistry getEventRegistry() { return eventRegistry; }

    /** host: creates the manifest's Main class and calls setup(). */
    public static JavaPlugin load() throws Exception {
        try (InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("no manifest.json on the classpath");
            JsonObject m = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JavaPlugin p = (JavaPlugin) Class.forName(m.get("Main").getAsString())
                    .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
            p.setup();
            System.out.println("[server] loaded " + m.get("Group").getAsString() + ":" + m.get("Name").getAsString()
                    + " " + m.get("Version").getAsString());
            return p;
        }
    }

    /** host: the server stops. */
    public void stop() { shutdown(); }
}
