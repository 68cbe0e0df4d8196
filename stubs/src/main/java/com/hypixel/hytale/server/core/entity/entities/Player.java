// Stand-in for the Hytale server: the player entity's component, with an inventory and a page.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private final PlayerRef playerRef;
    private final Inventory inventory = new Inventory();
    private final PageManager pageManager = new PageManager();

    public Player(PlayerRef playerRef) { this.playerRef = playerRef; }

    public static Class<Player> getComponentType() { return Player.class; }
    public PlayerRef getPlayerRef() { return playerRef; }
    public Inventory getInventory() { return inventory; }
    public PageManager getPageManager() { return pageManager; }

    /** into the first empty hotbar slot, else storage slot; what finds none is the remainder. */
    public static ItemStackSlotTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Inventory inv = store.getComponent(ref, Player.class).getInventory();
        boolean placed = inv.getHotbar().addToFirstEmpty(stack) || inv.getStorage().addToFirstEmpty(stack);
        return new ItemStackSlotTransaction(placed ? null : stack);
    }
}
