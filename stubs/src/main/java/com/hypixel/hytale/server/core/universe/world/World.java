// Stand-in for the Hytale server: a world. It has no thread of its own: execute runs the task at
// once on the caller's thread, holding the world's lock.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class World {
    private final String name;
    private final EntityStore entityStore;
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; this.entityStore = new EntityStore(name); }

    public String getName() { return name; }
    public EntityStore getEntityStore() { return entityStore; }
    public Ref<EntityStore> getEntityRef(UUID uuid) { return players.get(uuid); }

    public void execute(Runnable task) {
        lock.lock();
        try { task.run(); } finally { lock.unlock(); }
    }

    /** host: the player enters this world. */
    public void add(PlayerRef p) { p.world = this; players.put(p.getUuid(), new Ref<>(p.getComponent())); }
    /** host: the player leaves this world; their ref is no longer valid. */
    public void remove(PlayerRef p) {
        Ref<EntityStore> r = players.remove(p.getUuid());
        if (r != null) r.invalidate();
    }
}
