// Stand-in for the FenmenexMerchant plugin's economy: balances per player, in memory, starting at 0.
package de.fenmenex.merchant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FenmenexMerchant {
    private static final FenmenexMerchant INSTANCE = new FenmenexMerchant();
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();

    public static FenmenexMerchant get() { return INSTANCE; }

    public long getBalance(UUID uuid) { return balances.getOrDefault(uuid, 0L); }

    public boolean addBalance(UUID uuid, long amount) { balances.merge(uuid, amount, Long::sum); return true; }

    /** false, and nothing taken, where the balance is short. */
    public synchronized boolean removeBalance(UUID uuid, long amount) {
        if (getBalance(uuid) < amount) return false;
        balances.merge(uuid, -amount, Long::sum);
        return true;
    }
}
