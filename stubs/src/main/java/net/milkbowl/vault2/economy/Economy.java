// Stand-in for VaultUnlocked's economy: balances per player, in memory, starting at 0.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Economy {
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    public BigDecimal getBalance(String pluginName, UUID uuid) { return balances.getOrDefault(uuid, BigDecimal.ZERO); }

    public boolean has(String pluginName, UUID uuid, BigDecimal amount) { return getBalance(pluginName, uuid).compareTo(amount) >= 0; }

    /** false, and nothing taken, where the balance is short. */
    public synchronized boolean withdraw(String pluginName, UUID uuid, BigDecimal amount) {
        if (!has(pluginName, uuid, amount)) return false;
        balances.merge(uuid, amount.negate(), BigDecimal::add);
        return true;
    }

    public boolean deposit(String pluginName, UUID uuid, BigDecimal amount) { balances.merge(uuid, amount, BigDecimal::add); return true; }
}
