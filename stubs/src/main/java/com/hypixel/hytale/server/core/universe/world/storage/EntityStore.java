// Stand-in for the Hytale server: a world's entities.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

public class EntityStore {
    private final Store<EntityStore> store;

    public EntityStore(String worldName) { store = new Store<>(worldName); }

    public Store<EntityStore> getStore() { return store; }
}
