// Stand-in for the Hytale server: an immutable stack of one item.
package com.hypixel.hytale.server.core.inventory;

import org.bson.BsonDocument;

public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability, maxDurability;
    private final BsonDocument metadata;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, null); }
    public ItemStack(String itemId, int quantity, BsonDocument metadata) { this(itemId, quantity, 0.0, 0.0, metadata); }
    public ItemStack(String itemId, int quantity, double durability, double maxDurability, BsonDocument metadata) {
        this.itemId = itemId; this.quantity = quantity; this.durability = durability;
        this.maxDurability = maxDurability; this.metadata = metadata;
    }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public boolean isEmpty() { return itemId == null || quantity <= 0; }
    public double getDurability() { return durability; }
    public double getMaxDurability() { return maxDurability; }
    public BsonDocument getMetadata() { return metadata; }

    @Override
    public String toString() { return itemId + " x" + quantity; }
}
