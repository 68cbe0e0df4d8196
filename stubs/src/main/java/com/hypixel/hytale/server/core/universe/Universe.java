// Stand-in for the Hytale server: the worlds and the online players.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static volatile Universe instance = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final Map<String, UUID> accounts = new ConcurrentHashMap<>();

    public static Universe get() { return instance; }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef p : players.values()) if (p.getUsername().equalsIgnoreCase(name)) return p;
        return null;
    }
    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }
    public Map<String, World> getWorlds() { return worlds; }

    /* ---- host ---- */
    public static void reset() { instance = new Universe(); }
    public World world(String name) { return worlds.computeIfAbsent(name, World::new); }
    public void add(PlayerRef p) { players.put(p.getUuid(), p); }
    public void remove(PlayerRef p) { players.remove(p.getUuid()); }
    /** a name that joins again keeps its UUID, as an account does. */
    public UUID accountUuid(String name) { return accounts.computeIfAbsent(name.toLowerCase(), k -> UUID.randomUUID()); }
}
