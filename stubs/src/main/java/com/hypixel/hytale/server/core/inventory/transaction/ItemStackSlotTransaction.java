// Stand-in for the Hytale server: the outcome of moving a stack; the remainder found no room.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemStackSlotTransaction {
    private final ItemStack remainder;

    public ItemStackSlotTransaction(ItemStack remainder) { this.remainder = remainder; }

    public ItemStack getRemainder() { return remainder; }
}
