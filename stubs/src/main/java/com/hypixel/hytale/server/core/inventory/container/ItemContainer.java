// Stand-in for the Hytale server: a fixed row of item slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }
    public ItemStack getItemStack(short slot) { return slots[slot]; }

    /** takes up to quantity from the slot; null when it is empty. */
    public ItemStackSlotTransaction removeItemStackFromSlot(short slot, int quantity) {
        ItemStack it = slots[slot];
        if (it == null) return null;
        int left = it.getQuantity() - quantity;
        slots[slot] = left > 0 ? new ItemStack(it.getItemId(), left, it.getDurability(), it.getMaxDurability(), it.getMetadata()) : null;
        return new ItemStackSlotTransaction(null);
    }

    /** host: puts the stack into the first empty slot; false when there is none. */
    public boolean addToFirstEmpty(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) { slots[i] = stack; return true; }
        return false;
    }
}
