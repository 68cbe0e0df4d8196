// Stand-in for the Hytale server: an item dropped at a player's feet is printed.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class ItemUtils {
    private ItemUtils() {}

    public static void dropItem(Ref<EntityStore> ref, ItemStack stack, Store<EntityStore> store) {
        Player p = store.getComponent(ref, Player.class);
        System.out.println("[" + store.name + "] dropped " + stack + " at " + p.getPlayerRef().getUsername());
    }
}
