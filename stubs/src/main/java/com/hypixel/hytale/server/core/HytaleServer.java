// Stand-in for the Hytale server: its scheduler, and a console host that loads the plugin from
// manifest.json, runs the player lines read from standard input (see HELP) and, at the end of
// input, stops the plugin. Each player line runs holding the lock of that player's world.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import de.fenmenex.merchant.FenmenexMerchant;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import net.cfh.vault.VaultUnlocked;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "HytaleServer-scheduler");
        t.setDaemon(true);
        return t;
    });

    private static final String HELP = String.join("\n", "lines:",
            "  join NAME [WORLD]          NAME joins WORLD (default: default), or moves there",
            "  give NAME ITEM QTY         gives NAME a stack",
            "  money NAME AMOUNT          adds AMOUNT to NAME's FenmenexMerchant and VaultUnlocked balances",
            "  NAME /COMMAND ARGS         NAME runs a command, e.g. Alice /trade Bob",
            "  NAME type #Element VALUE   NAME types VALUE into the open page's #Element.Value",
            "  NAME click SELECTOR        NAME clicks, e.g. #ConfirmButton or #InvGrid[0] #SlotButton",
            "  NAME close                 NAME closes the open page",
            "  NAME show                  prints NAME's open page and inventory",
            "  leave NAME                 NAME disconnects",
            "  wait SECONDS");

    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    public static void run(BufferedReader in) throws Exception {
        Universe.reset();
        JavaPlugin plugin = JavaPlugin.load();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try { line(plugin, line.trim()); } catch (RuntimeException e) { System.out.println("[server] error: " + e.getMessage()); }
        }
        plugin.stop();
    }

    private static void line(JavaPlugin plugin, String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        Universe u = Universe.get();
        boolean hostLine = w[0].matches("join|give|money|leave");
        boolean known = w.length == 2 && w[0].equals("wait") || w[0].equals("join") && (w.length == 2 || w.length == 3)
                || w[0].equals("give") && w.length == 4 || w[0].equals("money") && w.length == 3 || w[0].equals("leave") && w.length == 2
                || !hostLine && w.length >= 2 && (w[1].startsWith("/") || w[1].matches("close|show") && w.length == 2
                        || w[1].matches("type|click") && w.length >= 3);
        if (!known) { System.out.println(HELP); return; }
        if (w[0].equals("wait")) { Thread.sleep((long) (Double.parseDouble(w[1]) * 1000)); return; }
        PlayerRef p = u.getPlayerByUsername(hostLine ? w[1] : w[0], NameMatching.EXACT_IGNORE_CASE);
        if (w[0].equals("join")) {
            World to = u.world(w.length == 3 ? w[2] : "default");
            if (p == null) { p = new PlayerRef(w[1]); u.add(p); }
            else { PlayerRef q = p; p.world.execute(() -> q.world.remove(q)); }
            PlayerRef q = p;
            to.execute(() -> to.add(q));
            System.out.println("[server] " + p.getUsername() + " is in world " + to.getName());
            return;
        }
        if (p == null) { System.out.println("[server] no player " + (hostLine ? w[1] : w[0]) + " online"); return; }
        PlayerRef q = p;
        p.world.execute(() -> playerLine(plugin, q, w, line));
    }

    private static void playerLine(JavaPlugin plugin, PlayerRef p, String[] w, String line) {
        String name = p.getUsername();
        Ref<EntityStore> ref = p.world.getEntityRef(p.getUuid());
        Store<EntityStore> store = p.world.getEntityStore().getStore();
        InteractiveCustomUIPage<?> page = p.getComponent().getPageManager().getPage();
        switch (w[0]) {
            case "give": {
                ItemStack stack = new ItemStack(w[2], Integer.parseInt(w[3]));
                ItemStack rest = Player.giveItem(stack, ref, store).getRemainder();
                if (rest != null) ItemUtils.dropItem(ref, rest, store);
                else System.out.println("[server] " + name + " got " + stack);
                return;
            }
            case "money": {
                long amount = Long.parseLong(w[2]);
                FenmenexMerchant.get().addBalance(p.getUuid(), amount);
                VaultUnlocked.economyObj().deposit("console", p.getUuid(), BigDecimal.valueOf(amount));
                System.out.println("[money] " + name + ": FenmenexMerchant " + FenmenexMerchant.get().getBalance(p.getUuid())
                        + ", VaultUnlocked " + VaultUnlocked.economyObj().getBalance("console", p.getUuid()));
                return;
            }
            case "leave": // the entity is gone before the disconnect handlers run, so a deferred cancel finds no one
                p.world.remove(p);
                plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(p));
                Universe.get().remove(p);
                System.out.println("[server] " + name + " left");
                return;
            default:
        }
        if (w[1].startsWith("/")) {
            AbstractPlayerCommand c = plugin.getCommandRegistry().get(w[1].substring(1));
            if (c == null) System.out.println("[server] unknown command " + w[1]);
            else c.run(p, Arrays.copyOfRange(w, 2, w.length));
        } else if (w[1].equals("show")) {
            show(p, page);
        } else if (page == null) {
            System.out.println("[server] " + name + " has no page open");
        } else if (w[1].equals("type")) {
            String[] parts = line.split("\\s+", 4);
            page.type(parts[2], parts.length == 4 ? parts[3] : "");
        } else if (w[1].equals("click")) {
            page.click(line.split("\\s+", 3)[2]);
        } else {
            page.dismiss();
        }
    }

    private static void show(PlayerRef p, InteractiveCustomUIPage<?> page) {
        String name = p.getUsername();
        if (page == null) System.out.println("== " + name + ": no page open");
        else {
            System.out.println("== " + name + "'s page");
            page.values().forEach((k, v) -> System.out.println("  " + k + " = " + v));
        }
        System.out.println("== " + name + "'s inventory, in world " + p.world.getName());
        Inventory inv = p.getComponent().getInventory();
        String[] names = {"hotbar", "storage", "backpack"};
        ItemContainer[] containers = {inv.getHotbar(), inv.getStorage(), inv.getBackpack()};
        for (int c = 0; c < containers.length; c++)
            for (short s = 0; s < containers[c].getCapacity(); s++)
                if (containers[c].getItemStack(s) != null) System.out.println("  " + names[c] + "[" + s + "] " + containers[c].getItemStack(s));
    }
}
