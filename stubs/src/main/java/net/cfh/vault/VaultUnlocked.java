// Stand-in for the VaultUnlocked plugin: hands out its one economy.
package net.cfh.vault;

import net.milkbowl.vault2.economy.Economy;

public class VaultUnlocked {
    private static final Economy ECONOMY = new Economy();

    public static Economy economyObj() { return ECONOMY; }
}
