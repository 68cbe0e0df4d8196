// Stand-in for the Hytale server: a player's inventory, of plain sizes.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer hotbar = new ItemContainer(9), storage = new ItemContainer(18),
            backpack = new ItemContainer(9), tools = new ItemContainer(4), utility = new ItemContainer(4);

    public ItemContainer getHotbar() { return hotbar; }
    public ItemContainer getStorage() { return storage; }
    public ItemContainer getBackpack() { return backpack; }
    public ItemContainer getTools() { return tools; }
    public ItemContainer getUtility() { return utility; }
}
