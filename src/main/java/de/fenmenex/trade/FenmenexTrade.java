/*
 * Runs a GUI trade between two players: a /trade request is stored under the target's UUID, and
 * accepting it builds one TradeSession that two TradePage screens share, one for each side.
 * Clicking a tile in the bottom inventory grid takes that stack out of the owner's container and
 * adds a copy to that side's offer list. Page events go through afterOwnChange or onConfirm, which
 * clear or set the per-side confirms; once both are set, startCountdown ticks once a second and
 * finalizeTrade swaps money through EconomyBridge, then items, on the world thread. The sessions
 * map holds each session under both players' UUIDs, and markClosed, which every ending runs,
 * removes both entries. A scanner running once a second expires requests, cancels sessions whose
 * players are gone, and hands back escrow parked in the unreturned map.
 */
package de.fenmenex.trade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

/**
 * FenmenexTrade - GUI-based two-player trade.
 *
 * /trade <player> sends a request; /trade accept opens ONE trade GUI (TradePage)
 * for both players with two sections:
 *   TOP    - the trade itself: your offer vs their offer, the money amounts,
 *            CONFIRM + CANCEL
 *   BOTTOM - your regular inventory (hotbar / storage / backpack) to pick
 *            offer items from
 *
 * Offered items are escrowed out of the owner's inventory. Money is checked
 * against the balance when staged and swapped at finalisation.
 *
 * SHARED TWO-SIDE MODEL: both players see the SAME session, just labelled
 * from their own viewpoint (YOU vs THEM). Neither side can edit the other's.
 * When BOTH players hit CONFIRM a countdown runs, then the trade completes.
 * Any change to a side's items OR money resets both confirms + the countdown
 * and forces a re-confirm.
 *
 * Money goes through FenmenexMerchant or VaultUnlocked, looked up by
 * REFLECTION so the trade plugin has no hard compile dependency on either.
 * Without a provider money trading is unavailable and only items are traded.
 */
public class FenmenexTrade extends JavaPlugin {

    /**
     * Set in setup, so get() returns null until the server has called setup on this plugin.
     */
    private static FenmenexTrade instance;
    public static FenmenexTrade get() { return instance; }

    /* ---------------- config ---------------- */
    public static class TradeConfig {
        /**
         * startCountdown clamps this to at least 1, so a value of 0 or below still gives a
         * one-second countdown.
         */
        public int confirmSeconds = 3;       // confirm countdown length
        /**
         * scan clamps this to at least 5 seconds and converts it to milliseconds; for example, 60
         * becomes 60000 ms.
         */
        public int requestExpireSeconds = 60;
        /**
         * When false, EconomyBridge.init sets the backend to "none" whatever moneyBackend says, so
         * every money readout and SetMoney action is disabled.
         */
        public boolean allowMoney = true;    // allow money trading
        /**
         * Compared in lower case by EconomyBridge.init; any value other than merchant, vault or
         * none behaves like auto.
         */
        public String moneyBackend = "auto"; // auto | merchant | vault | none
        public String currencyName = "gold";
        /**
         * formatMoney appends this after the number, so 250 becomes "250 g"; currencyName appears
         * only in the "You don't have that much" message.
         */
        public String currencySymbol = "g";
        /**
         * Matched against World.getName() with an exact, case-sensitive contains in both
         * handleRequest and handleAccept.
         */
        public List<String> blacklistedWorlds = new ArrayList<>();
        /**
         * Matched case-insensitively as substrings by isBlacklistedItem, so one entry can block a
         * whole family of item ids.
         */
        public List<String> blacklistItems = new ArrayList<>();
    }

    /**
     * Pretty printing only affects how saveConfig lays out config.json; loadConfig reads either
     * layout.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced as a whole by loadConfig. EconomyBridge reads allowMoney and moneyBackend only
     * once, in init, so changing them later does not switch the money backend.
     */
    public TradeConfig config = new TradeConfig();

    /** Compat money bridge - FenmenexMerchant (first-class) + Vault (fallback). */
    public final EconomyBridge economy = new EconomyBridge(this);

    /* ---------------- state ---------------- */
    private final ConcurrentHashMap<UUID, TradeRequest> requests = new ConcurrentHashMap<>(); // target -> req
    /**
     * Each session is stored twice, once under each player's UUID, so a lookup by either player
     * returns the same object and values() yields every session two times.
     */
    private final ConcurrentHashMap<UUID, TradeSession> sessions = new ConcurrentHashMap<>(); // uuid -> session
    /**
     * Escrow that returnEscrow could not hand to its owner because no world had a valid entity for
     * them; lists for the same owner are concatenated, and scan drains the map when the owner can
     * be found again.
     */
    private final ConcurrentHashMap<UUID, List<ItemStack>> unreturned = new ConcurrentHashMap<>(); // owner -> escrow not yet returned

    /**
     * Kept only so shutdown can cancel the periodic scan.
     */
    private ScheduledFuture<?> scannerTask;

    public FenmenexTrade(@Nonnull JavaPluginInit init) { super(init); }

    @Override
    protected void setup() {
        // Assigned before anything else so get() already works while the rest of setup runs.
        instance = this;
        // Must come before economy.init, because init reads allowMoney and moneyBackend from the
        // loaded config.
        loadConfig();
        economy.init();
        getCommandRegistry().registerCommand(new TradeCommand(this));
        // The disconnect handler clears requests and cancels any session the player is in, so
        // escrow goes back without waiting for the next scan.
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        // The first scan runs one second after setup and then every second. Every Throwable is
        // caught because a ScheduledExecutorService stops rescheduling a periodic task whose run
        // throws.
        scannerTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try { scan(); } catch (Throwable ignored) {}
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a scan pass that is already running finish rather than interrupting
        // it.
        if (scannerTask != null) scannerTask.cancel(false);
        // a trade in progress on a server reload: cancel and refund both
        // sides' escrow (best-effort).
        for (TradeSession s : new HashSet<>(sessions.values())) {
            // cancelTradeInternal is called directly instead of through cancelTrade, so the refund
            // is attempted now rather than queued on a world thread. The HashSet copy dedupes
            // sessions that appear twice in values() and lets markClosed remove map entries while
            // the loop runs.
            try { cancelTradeInternal(s, "Server reloading - trade cancelled, items returned."); } catch (Throwable ignored) {}
        }
        // Clears whatever the loop left behind, such as a session whose cancel threw before
        // markClosed.
        sessions.clear(); requests.clear();
    }

    /* ---------------- config io ---------------- */
    private Path getConfigPath() { return Paths.get("mods", "de.fenmenex_FenmenexTrade", "config.json"); }
    /**
     * Reads config.json once at setup; a missing file is created with the defaults.
     */
    private void loadConfig() {
        // Any read or parse failure falls back to a fresh default TradeConfig, and the file on
        // disk is not rewritten.
        try {
            Path p = getConfigPath();
            if (Files.exists(p)) {
                String json = new String(Files.readAllBytes(p));
                // Gson builds TradeConfig through its no-argument constructor, so keys missing
                // from the file keep their field defaults; keys written as explicit null do become
                // null, and the checks below restore those.
                TradeConfig tc = gson.fromJson(json, TradeConfig.class);
                // fromJson returns null for an empty document, in which case the current config is
                // kept.
                if (tc != null) {
                    this.config = tc;
                    if (this.config.blacklistedWorlds == null) this.config.blacklistedWorlds = new ArrayList<>();
                    if (this.config.blacklistItems == null) this.config.blacklistItems = new ArrayList<>();
                    if (this.config.moneyBackend == null) this.config.moneyBackend = "auto";
                    if (this.config.currencyName == null) this.config.currencyName = "gold";
                    if (this.config.currencySymbol == null) this.config.currencySymbol = "g";
                }
            } else saveConfig();
        } catch (Throwable t) { this.config = new TradeConfig(); }
    }
    /**
     * Writes the current config, creating the mods/de.fenmenex_FenmenexTrade folder first;
     * failures are ignored, so a read-only disk only loses the file.
     */
    private void saveConfig() {
        try {
            Path p = getConfigPath();
            Files.createDirectories(p.getParent());
            Files.write(p, gson.toJson(this.config).getBytes());
        } catch (Throwable ignored) {}
    }

    /**
     * An id is blocked when, after both are lowercased, it equals or contains any entry. For
     * example, the entry "sword" blocks any id containing "Sword" in any case. A null id is never
     * blocked.
     */
    public boolean isBlacklistedItem(String itemId) {
        if (itemId == null) return false;
        String low = itemId.toLowerCase();
        for (String e : config.blacklistItems) {
            // Null and empty entries are skipped; an empty entry would otherwise match every id,
            // because contains("") is always true.
            if (e == null || e.isEmpty()) continue;
            String el = e.toLowerCase();
            if (low.equals(el) || low.contains(el)) return true;
        }
        return false;
    }

    /* ---------------- data model ---------------- */
    private static class TradeRequest {
        /**
         * time is epoch milliseconds from System.currentTimeMillis, which scan compares against
         * requestExpireSeconds.
         */
        final UUID requester; final String requesterName; final long time;
        TradeRequest(UUID requester, String requesterName, long time) {
            this.requester = requester; this.requesterName = requesterName; this.time = time;
        }
    }

    /**
     * One trade. Offer slots for each side hold taken-from-inventory stacks
     * (escrow). Both players share this object and see it from their own
     * viewpoint. Confirms are per-side and RESET on any change to either side.
     */
    public static class TradeSession {
        /**
         * handleAccept makes the requester side A and the accepter side B. worldName is fixed at
         * accept time, and finalizeTrade, scan and closePages look the world up by that name.
         */
        final UUID uuidA, uuidB; final String aName, bName; final String worldName;
        /** items each side is offering (escrowed out of their inventory) */
        final List<ItemStack> offerA = new ArrayList<>();
        /**
         * Both lists hold detached copies made by copyStack. A stack's index in its list is the
         * Slot value that its removeOffer button sends back.
         */
        final List<ItemStack> offerB = new ArrayList<>();
        /** money each side is offering */
        long moneyA = 0, moneyB = 0;
        /**
         * Set only by onConfirm and cleared together by resetConfirms; startCountdown begins only
         * when both are true.
         */
        boolean confirmedA = false, confirmedB = false;
        /**
         * Created before the session is registered, so every path that refreshes or closes pages
         * can rely on them, though each still checks for null.
         */
        TradePage pageA, pageB; // which UI owns which side
        /**
         * The one-second ticker from startCountdown; cancelled by resetConfirms, markClosed, or
         * the ticker itself when it reaches zero.
         */
        ScheduledFuture<?> countdownTask;
        /**
         * Seconds left before finalizeTrade; shown as "Completing in Ns..." only while finalizing
         * is true.
         */
        int countdown = 0;
        /**
         * Set by startCountdown and cleared only by resetConfirms. While it is set, doAddItem,
         * doRemoveOffer, doSetMoney and onConfirm return at once, and scan skips the session.
         */
        boolean finalizing = false; // once both confirmed, locks edits for the countdown
        /**
         * Volatile because scheduler threads and world threads both read it; once true, every
         * cancel, finalize and event path returns early.
         */
        volatile boolean closed = false;

        TradeSession(UUID a, String aName, UUID b, String bName, String worldName) {
            this.uuidA = a; this.aName = aName; this.uuidB = b; this.bName = bName;
            this.worldName = worldName;
        }
        /**
         * These side accessors take the viewer's isA: a page passes isA for its own side and !isA
         * for the other player's.
         */
        UUID uuid(boolean isA) { return isA ? uuidA : uuidB; }
        String name(boolean isA) { return isA ? aName : bName; }
        List<ItemStack> offer(boolean isA) { return isA ? offerA : offerB; }
        long money(boolean isA) { return isA ? moneyA : moneyB; }
        void setMoney(boolean isA, long v) { if (isA) moneyA = v; else moneyB = v; }
        boolean confirmed(boolean isA) { return isA ? confirmedA : confirmedB; }
        void setConfirmed(boolean isA, boolean c) { if (isA) confirmedA = c; else confirmedB = c; }
        TradePage page(boolean isA) { return isA ? pageA : pageB; }
    }

    /* ---------------- command: /trade ---------------- */
    public static class TradeCommand extends AbstractPlayerCommand {
        private final FenmenexTrade plugin;
        private final RequiredArg<String> arg;
        public TradeCommand(FenmenexTrade plugin) {
            super("trade", "Trade with another player. Usage: /trade <player> | /trade accept | /trade deny");
            requireNoPermission();
            this.plugin = plugin;
            this.arg = withRequiredArg("player|accept|deny", "Player name, or 'accept' / 'deny'", ArgTypes.STRING);
        }
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Keywords are checked before names, so any argument equal to accept, deny or decline
            // in any letter case is treated as that keyword and never as a player name.
            String a = arg.get(ctx);
            // Answers a missing argument with the usage text instead of treating it as a name.
            if (a == null) { ctx.sendMessage(Message.raw("Usage: /trade <player> | /trade accept | /trade deny")); return; }
            String cmd = a.toLowerCase();
            if (cmd.equals("accept")) { plugin.handleAccept(ctx, playerRef); return; }
            if (cmd.equals("deny") || cmd.equals("decline")) { plugin.handleDeny(ctx, playerRef); return; }
            // The name is passed with its original case; handleRequest looks it up with
            // EXACT_IGNORE_CASE.
            plugin.handleRequest(ctx, playerRef, world, a);
        }
    }

    /* ---------------- request flow ---------------- */
    private void handleRequest(CommandContext ctx, PlayerRef requester, World world, String targetName) {
        // Only the requester's current world is checked here; the shared world and its blacklist
        // status are checked again in handleAccept.
        if (config.blacklistedWorlds.contains(world.getName())) {
            ctx.sendMessage(Message.raw("Trading is disabled in this world.")); return;
        }
        // sessions holds both participants' UUIDs, so this catches the requester in either role.
        if (sessions.containsKey(requester.getUuid())) {
            ctx.sendMessage(Message.raw("You are already in a trade. Finish or cancel it first.")); return;
        }
        PlayerRef target = Universe.get().getPlayerByUsername(targetName, NameMatching.EXACT_IGNORE_CASE);
        if (target == null) { ctx.sendMessage(Message.raw("Player '" + targetName + "' not found.")); return; }
        if (target.getUuid().equals(requester.getUuid())) { ctx.sendMessage(Message.raw("You can't trade with yourself.")); return; }
        if (sessions.containsKey(target.getUuid())) { ctx.sendMessage(Message.raw(target.getUsername() + " is already in a trade.")); return; }
        // Requests are keyed by target, so a new request to the same player replaces any older
        // one; a requester may still have requests pending with several targets.
        requests.put(target.getUuid(), new TradeRequest(requester.getUuid(), requester.getUsername(), System.currentTimeMillis()));
        ctx.sendMessage(Message.raw("Trade request sent to " + target.getUsername() + "."));
        target.sendMessage(Message.raw(requester.getUsername() + " wants to trade. Type /trade accept to accept, /trade deny to decline."));
    }

    private void handleDeny(CommandContext ctx, PlayerRef denier) {
        // remove both fetches and consumes the request, so a deny and an accept racing each other
        // cannot both succeed.
        TradeRequest req = requests.remove(denier.getUuid());
        if (req == null) { ctx.sendMessage(Message.raw("You have no pending trade request.")); return; }
        ctx.sendMessage(Message.raw("Trade request from " + req.requesterName + " declined."));
        msg(req.requester, denier.getUsername() + " declined your trade request.");
    }

    private void handleAccept(CommandContext ctx, PlayerRef accepter) {
        // The request is consumed here, before the checks below; if any of them fails, the
        // requester has to send a new request.
        TradeRequest req = requests.remove(accepter.getUuid());
        if (req == null) { ctx.sendMessage(Message.raw("You have no pending trade request.")); return; }
        PlayerRef requester = Universe.get().getPlayer(req.requester);
        if (requester == null) { ctx.sendMessage(Message.raw(req.requesterName + " is no longer online.")); return; }
        // Checked again because either player may have entered another trade after the request was
        // sent.
        if (sessions.containsKey(accepter.getUuid()) || sessions.containsKey(requester.getUuid())) {
            ctx.sendMessage(Message.raw("One of you is already in a trade.")); return;
        }
        // Each player's world is the first world where they have a valid entity ref; both must
        // have one, and the world names must match.
        World aw = findPlayerWorld(accepter.getUuid());
        World bw = findPlayerWorld(requester.getUuid());
        if (aw == null || bw == null || !aw.getName().equals(bw.getName())) {
            ctx.sendMessage(Message.raw("You must be in the same world to trade.")); return;
        }
        if (config.blacklistedWorlds.contains(aw.getName())) {
            ctx.sendMessage(Message.raw("Trading is disabled in this world.")); return;
        }
        // The requester becomes side A and the accepter side B, matching the isA flags given to
        // the two pages below.
        TradeSession s = new TradeSession(requester.getUuid(), requester.getUsername(),
                accepter.getUuid(), accepter.getUsername(), aw.getName());
        // Pages are attached before the session goes into the map, so no other thread can see the
        // session without its pages.
        s.pageA = new TradePage(requester, this, s, true);
        s.pageB = new TradePage(accepter, this, s, false);
        // Registered under both UUIDs so either player's commands, disconnect and scan find it.
        sessions.put(s.uuidA, s); sessions.put(s.uuidB, s);
        // openPageFor queues the page opening on the world thread where each player is found; it
        // does nothing if the player is in no world.
        openPageFor(s.uuidA, s.pageA);
        openPageFor(s.uuidB, s.pageB);
        msg(s.uuidA, "Trade with " + s.bName + " started.");
        msg(s.uuidB, "Trade with " + s.aName + " started.");
    }

    /* ================= shared session logic ================= */

    /** a side changed something -> clear BOTH confirms + stop countdown. */
    public void resetConfirms(TradeSession s) {
        // was records whether any confirmation existed, so players are only told to confirm again
        // when one was actually lost; adding a first item with nothing confirmed sends no message.
        boolean was = s.confirmedA || s.confirmedB;
        // Clearing finalizing together with the countdown task puts the session back into the
        // editable state.
        s.confirmedA = false; s.confirmedB = false; s.finalizing = false;
        s.countdown = 0;
        // cancel(false) does not interrupt a tick that is already running; that tick still sees
        // the countdown reset to 0 and the task set to null.
        if (s.countdownTask != null) { s.countdownTask.cancel(false); s.countdownTask = null; }
        if (was) {
            msg(s.uuidA, "The offer changed - both players must confirm again.");
            msg(s.uuidB, "The offer changed - both players must confirm again.");
        }
    }

    /**
     * After a page-driven change to an offer/money, reset confirms and
     * refresh BOTH players' UIs. Called from the page's own event thread.
     */
    public void afterOwnChange(TradePage page, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Called by doAddItem and doRemoveOffer after they change their own side's offer list.
        TradeSession s = page.session;
        // A session that is already closed is left alone, so an item change that arrives late
        // triggers no refresh or message.
        if (s == null || s.closed) return;
        resetConfirms(s);
        // The acting page gets a full rebuild because its inventory changed; the other page gets
        // only the session part, since its inventory is untouched.
        try { page.refreshFull(ref, store); } catch (Throwable ignored) {}
        TradePage other = page.isA ? s.pageB : s.pageA;
        if (other != null) try { other.refreshSession(); } catch (Throwable ignored) {}
    }

    /** a side pressed CONFIRM. Fire finalisation only when BOTH are confirmed. */
    public void onConfirm(TradePage page, Ref<EntityStore> ref, Store<EntityStore> store) {
        TradeSession s = page.session;
        // Ignored while finalizing, so pressing CONFIRM again during the countdown neither
        // restarts it nor adds time.
        if (s == null || s.closed || s.finalizing) return;
        // Sets only this page's side. For example, A confirms, giving A true and B false, so there
        // is no countdown yet; when B then confirms, both are true and startCountdown runs.
        s.setConfirmed(page.isA, true);
        try { page.refreshFull(ref, store); } catch (Throwable ignored) {}
        TradePage other = page.isA ? s.pageB : s.pageA;
        if (other != null) try { other.refreshSession(); } catch (Throwable ignored) {}
        // resetConfirms runs whenever either offer changes, so reaching this check means neither
        // side has changed anything since both confirmed.
        if (s.confirmedA && s.confirmedB) startCountdown(s);
    }

    /** both confirmed: enter the countdown, then finalise. */
    private void startCountdown(TradeSession s) {
        // finalizing is set first, so edits and repeated confirms are rejected from this point on.
        s.finalizing = true;
        // With confirmSeconds 3, the first refresh shows 3, the ticks at one and two seconds show
        // 2 and 1, and the third tick reaches 0 and finalizes, about three seconds after both
        // confirmed.
        s.countdown = Math.max(1, config.confirmSeconds);
        // Cancels any ticker left from an earlier run so two tickers never count down the same
        // session.
        if (s.countdownTask != null) s.countdownTask.cancel(false);
        s.countdownTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                // A session closed by a cancel during the countdown stops its own ticker here
                // instead of finalizing.
                if (s.closed) { if (s.countdownTask != null) s.countdownTask.cancel(false); return; }
                s.countdown--;
                if (s.countdown <= 0) {
                    // The ticker is cancelled before finalizeTrade so it cannot fire again while
                    // the finalize task waits in the world queue.
                    if (s.countdownTask != null) { s.countdownTask.cancel(false); s.countdownTask = null; }
                    finalizeTrade(s);
                } else {
                    refreshSessionBoth(s);
                }
            } catch (Throwable ignored) {}
        }, 1L, 1L, TimeUnit.SECONDS);
        // The refresh right after scheduling shows the full starting count before the first tick.
        refreshSessionBoth(s);
    }

    /**
     * Countdown finished unmodified -> swap escrows + money, close both
     * pages. RACE GUARD: re-verify both players are still reachable and the
     * session is still open; on any failure -> CANCEL and return items.
     */
    private void finalizeTrade(TradeSession s) {
        // Runs on the ticker thread; the real work is queued on the session world's thread.
        if (s.closed) return;
        World world = findWorld(s.worldName);
        // If the world is gone, cancelTrade finds no world either and returns the escrow on the
        // current thread.
        if (world == null) { cancelTrade(s, "Trade failed (world unavailable). Items returned."); return; }
        // Store reads and inventory writes for both players happen inside this world task.
        world.execute(() -> {
            // Checked again because a cancel may have closed the session between queueing and
            // running.
            if (s.closed) return;
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> reRefA = world.getEntityRef(s.uuidA);
                Ref<EntityStore> reRefB = world.getEntityRef(s.uuidB);
                // Both players must still have valid entity refs in the session's world; a player
                // who moved to another world counts as unreachable.
                if (reRefA == null || !reRefA.isValid() || reRefB == null || !reRefB.isValid()) {
                    cancelTradeInternal(s, "A player is no longer reachable. Trade cancelled, items returned."); return;
                }
                Player pA = store.getComponent(reRefA, Player.getComponentType());
                Player pB = store.getComponent(reRefB, Player.getComponentType());
                if (pA == null || pB == null) {
                    cancelTradeInternal(s, "A player is no longer reachable. Trade cancelled, items returned."); return;
                }
                // money swap first (with rollback on partial failure)
                if (!doMoneySwap(s)) {
                    cancelTradeInternal(s, "Money transfer failed. Trade cancelled, items returned."); return;
                }
                // items swap
                for (ItemStack it : s.offerA) giveOrDrop(pB, reRefB, store, it);
                for (ItemStack it : s.offerB) giveOrDrop(pA, reRefA, store, it);
                // The lists are emptied before markClosed, so the delivered stacks exist only in
                // the receivers' inventories; after this, closed makes every cancel path return at
                // once.
                s.offerA.clear(); s.offerB.clear();
                markClosed(s);
                closePages(s);
                msg(s.uuidA, "Trade with " + s.bName + " completed!");
                msg(s.uuidB, "Trade with " + s.aName + " completed!");
            } catch (Throwable t) {
                // If anything before markClosed throws, the trade is cancelled and whatever is
                // still in the offer lists goes back to its owner.
                cancelTradeInternal(s, "Trade failed unexpectedly. Items returned.");
            }
        });
    }

    /**
     * Swap the two sides' offered money, rolling back on partial failure.
     */
    private boolean doMoneySwap(TradeSession s) {
        // Works on the staged amounts; moneyA is paid from A to B and moneyB from B to A.
        long aSend = s.moneyA, bSend = s.moneyB;
        // A trade with no money on either side succeeds without touching the economy, which lets
        // item-only trades work with no backend.
        if (aSend <= 0 && bSend <= 0) return true;
        // Money was staged but no backend is active, for example after a config change, so the
        // whole trade fails.
        if (!economy.available()) return false;
        // pre-check: A must afford aSend, B must afford bSend
        if (!economy.has(s.uuidA, aSend) || !economy.has(s.uuidB, bSend)) return false;
        boolean aDeb = false, bDeb = false;
        // Both withdrawals run before any deposit, so no player is credited unless both payers
        // were debited.
        aDeb = economy.withdraw(s.uuidA, aSend);
        bDeb = economy.withdraw(s.uuidB, bSend);
        // A side whose withdrawal succeeded while the other's failed gets its amount deposited
        // back.
        if (!aDeb || !bDeb) {
            if (aDeb) economy.deposit(s.uuidA, aSend);
            if (bDeb) economy.deposit(s.uuidB, bSend);
            return false;
        }
        // Trace with moneyA 100 and moneyB 0: A is debited 100, B's zero withdrawal returns true,
        // B is credited 100, A's zero deposit returns true, and the swap succeeds.
        boolean aCr = economy.deposit(s.uuidB, aSend); // A's money goes to B
        boolean bCr = economy.deposit(s.uuidA, bSend);
        // On a failed credit, any credit that did land is withdrawn from its receiver, and each
        // payer gets its own amount deposited back.
        if (!aCr || !bCr) {
            // rollback
            if (aCr) economy.withdraw(s.uuidB, aSend);
            economy.deposit(s.uuidA, aSend);
            if (bCr) economy.withdraw(s.uuidA, bSend);
            economy.deposit(s.uuidB, bSend);
            return false;
        }
        return true;
    }

    /** cancel -> return every offered item to its owner, close pages. */
    public void cancelTrade(TradeSession s, String reason) {
        // A quick check before a task is queued; cancelTradeInternal checks again once it runs.
        if (s.closed) return;
        World world = findWorld(s.worldName);
        // Runs on the session world's thread when that world still exists, otherwise directly on
        // the caller's thread.
        if (world != null) world.execute(() -> cancelTradeInternal(s, reason));
        else cancelTradeInternal(s, reason);
    }

    /**
     * Idempotent through the closed flag, so the several paths that can cancel the same session
     * refund it only once.
     */
    private void cancelTradeInternal(TradeSession s, String reason) {
        if (s.closed) return;
        // returnEscrow searches every world for the owner, so a player who has moved to another
        // world still gets their items.
        returnEscrow(s.uuidA, s.offerA);
        returnEscrow(s.uuidB, s.offerB);
        // Emptied after being returned so nothing still refers to stacks that now belong to their
        // owners again.
        s.offerA.clear(); s.offerB.clear();
        // markClosed runs before closePages, so onDismiss, if it runs as a page closes, sees
        // closed and does not cancel a second time.
        markClosed(s);
        closePages(s);
        // A null reason cancels silently.
        if (reason != null) { msg(s.uuidA, reason); msg(s.uuidB, reason); }
    }

    private void markClosed(TradeSession s) {
        // Set before the map entries are removed, so any thread still holding the session sees it
        // as closed.
        s.closed = true;
        if (s.countdownTask != null) { s.countdownTask.cancel(false); s.countdownTask = null; }
        // The two-argument remove deletes an entry only while it still maps to this session, so it
        // never removes a newer session for the same player.
        sessions.remove(s.uuidA, s); sessions.remove(s.uuidB, s);
    }

    /**
     * Closes both pages on the session world's thread, or on the caller's thread if that world is
     * gone.
     */
    private void closePages(TradeSession s) {
        World world = findWorld(s.worldName);
        Runnable r = () -> {
            // Each close has its own try, so a failure closing one page does not leave the other
            // open.
            if (s.pageA != null) try { s.pageA.closePage(); } catch (Throwable ignored) {}
            if (s.pageB != null) try { s.pageB.closePage(); } catch (Throwable ignored) {}
        };
        if (world != null) world.execute(r); else r.run();
    }

    /**
     * Gives every stack to the owner in the first world where they have a valid ref and a Player
     * component; an exception in one world moves on to the next.
     */
    private void returnEscrow(UUID owner, List<ItemStack> items) {
        if (items == null || items.isEmpty()) return;
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ref = w.getEntityRef(owner);
            if (ref == null || !ref.isValid()) continue;
            try {
                Store<EntityStore> store = w.getEntityStore().getStore();
                Player p = store.getComponent(ref, Player.getComponentType());
                if (p == null) continue;
                for (ItemStack it : items) giveOrDrop(p, ref, store, it);
                // One world is enough. If no world works, a copy of the list is merged into
                // unreturned, because callers clear their own list right after this returns.
                return;
            } catch (Throwable ignored) {}
        }
        // owner not found in any world: keep the items, the scanner returns them once the owner is back.
        unreturned.merge(owner, new ArrayList<>(items), (a, b) -> { a.addAll(b); return a; });
    }

    /**
     * Places the stack in the target's inventory and drops whatever does not fit at the player's
     * position, so a full inventory never destroys items.
     */
    private void giveOrDrop(Player target, Ref<EntityStore> r, Store<EntityStore> store, ItemStack stack) {
        if (stack == null) return;
        try {
            var tx = Player.giveItem(stack, r, store);
            // The transaction's remainder is the part that did not fit; a null or empty remainder
            // means everything was placed.
            ItemStack leftover = tx.getRemainder();
            if (leftover != null && !leftover.isEmpty()) {
                try { ItemUtils.dropItem(r, leftover, store); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            // If giving throws, the whole stack is dropped instead.
            try { ItemUtils.dropItem(r, stack, store); } catch (Throwable ignored) {}
        }
    }

    /* ---------------- scanner ---------------- */
    private void scan() {
        // Runs every second from the scheduler thread, not from a world thread.
        long now = System.currentTimeMillis();
        // For example, requestExpireSeconds 2 gives 5000 ms, because of the 5-second floor, and 60
        // gives 60000 ms.
        long expireMs = Math.max(5, config.requestExpireSeconds) * 1000L;
        // Iterates over a copy of the keys so expired requests can be removed during the loop.
        for (UUID targetUuid : new HashSet<>(requests.keySet())) {
            TradeRequest r = requests.get(targetUuid);
            if (r == null) continue;
            // The check is strictly greater, so a request expires only after more than the full
            // window has passed.
            if (now - r.time > expireMs) {
                requests.remove(targetUuid);
                msg(r.requester, "Your trade request expired.");
                msg(targetUuid, "A trade request expired.");
            }
        }
        // Each session appears twice in values(), and seen makes sure each one is checked once per
        // pass.
        Set<TradeSession> seen = new HashSet<>();
        for (TradeSession s : sessions.values()) {
            if (s == null || s.closed || !seen.add(s)) continue;
            // A session in its countdown is skipped; finalizeTrade checks on its own that both
            // players are still reachable.
            if (s.finalizing) continue; // countdown handles itself
            World w = findWorld(s.worldName);
            // cancelTrade finds no world either and refunds on this scanner thread.
            if (w == null) { cancelTrade(s, "Trade cancelled (world unloaded). Items returned."); continue; }
            Ref<EntityStore> a = w.getEntityRef(s.uuidA);
            Ref<EntityStore> b = w.getEntityRef(s.uuidB);
            boolean aOk = a != null && a.isValid();
            boolean bOk = b != null && b.isValid();
            // Both refs must be valid in the session's world, so a player who disconnected or
            // moved world cancels the trade.
            if (!aOk || !bOk) cancelTrade(s, "A player left. Trade cancelled, items returned.");
        }
        for (UUID owner : unreturned.keySet()) {
            World w = findPlayerWorld(owner);
            // An entry is removed only when its owner is found in a world, so it stays in the map
            // for a later pass until then.
            List<ItemStack> items = w == null ? null : unreturned.remove(owner);
            // The return is queued on that world's thread; if the owner cannot be reached there by
            // then, returnEscrow merges the items back into unreturned.
            if (items != null) w.execute(() -> returnEscrow(owner, items));
        }
    }

    /* ---------------- disconnect: refund ---------------- */
    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            PlayerRef pr = event.getPlayerRef();
            if (pr == null) return;
            UUID uuid = pr.getUuid();
            // Drops the request aimed at this player, then every request this player sent to
            // others.
            requests.remove(uuid);
            for (UUID t : new HashSet<>(requests.keySet())) {
                TradeRequest r = requests.get(t);
                if (r != null && r.requester.equals(uuid)) requests.remove(t);
            }
            TradeSession s = sessions.get(uuid);
            // Cancels through the session world; if the leaving player cannot be found in any
            // world by then, their escrow waits in unreturned.
            if (s != null) cancelTrade(s, "The other player disconnected. Trade cancelled, items returned.");
        } catch (Throwable ignored) {}
    }

    /* ---------------- helpers ---------------- */
    private World findWorld(String name) {
        // Returns null for a null name or when no loaded world has that name.
        if (name == null) return null;
        for (World w : Universe.get().getWorlds().values()) if (name.equals(w.getName())) return w;
        return null;
    }
    /**
     * Returns the first world in which the player has a valid entity ref, or null if there is
     * none.
     */
    private World findPlayerWorld(UUID uuid) {
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> r = w.getEntityRef(uuid);
            if (r != null && r.isValid()) return w;
        }
        return null;
    }
    /**
     * Opens the page only in the first world where the player has a valid ref, using a task on
     * that world's thread; a player found nowhere gets no page.
     */
    private void openPageFor(UUID uuid, TradePage page) {
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> r = w.getEntityRef(uuid);
            if (r != null && r.isValid()) {
                w.execute(() -> {
                    try {
                        Store<EntityStore> store = w.getEntityStore().getStore();
                        Player p = store.getComponent(r, Player.getComponentType());
                        if (p != null) p.getPageManager().openCustomPage(r, store, page);
                    } catch (Throwable ignored) {}
                });
                return;
            }
        }
    }
    /** rebuild the TOP (session) of both players, on the world thread. */
    private void refreshSessionBoth(TradeSession s) {
        // Falls back to the calling thread when the world is gone, so the countdown display still
        // updates.
        World w = findWorld(s.worldName);
        Runnable r = () -> {
            if (s.pageA != null) try { s.pageA.refreshSession(); } catch (Throwable ignored) {}
            if (s.pageB != null) try { s.pageB.refreshSession(); } catch (Throwable ignored) {}
        };
        if (w != null) w.execute(r); else r.run();
    }
    /**
     * Silently does nothing for a player who is not online or when sending fails.
     */
    public void msg(UUID uuid, String text) {
        PlayerRef p = Universe.get().getPlayer(uuid);
        if (p != null) try { p.sendMessage(Message.raw(text)); } catch (Throwable ignored) {}
    }
    /** lenient long parser; returns def on null or bad input. */
    public static long parseLong(String s, long def) {
        if (s == null) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
    /** rebuild a detached copy of a stack (id, quantity, durability, metadata). */
    public ItemStack copyStack(ItemStack src) {
        if (src == null) return null;
        try {
            String id = src.getItemId();
            int qty;
            try { qty = src.getQuantity(); } catch (Throwable t) { qty = 1; }
            double dur = 0.0, maxDur = 0.0;
            try { dur = src.getDurability(); } catch (Throwable ignored) {}
            try { maxDur = src.getMaxDurability(); } catch (Throwable ignored) {}
            BsonDocument meta = null;
            try { meta = src.getMetadata(); } catch (Throwable ignored) {}
            try {
                if (maxDur > 0.0) return new ItemStack(id, qty, dur, maxDur, meta);
                return new ItemStack(id, qty, meta);
            } catch (Throwable t) {
                try { return new ItemStack(id, qty); } catch (Throwable ignored) {}
            }
            return null;
        } catch (Throwable t) { return null; }
    }
    /* ============================================================
     * TradePage - ONE GUI, two sections.
     *
     *  TOP:    "Trading with <name>", two offer columns, MONEY row,
     *          confirm, countdown, cancel.
     *  BOTTOM: your inventory = hotbar+storage+backpack. Click an
     *          occupied slot -> ESCROW it into YOUR column. The SetMoney
     *          button stages the money field into your offer.
     * ============================================================ */
    public static class TradeEventData {
        public static final BuilderCodec<TradeEventData> CODEC = BuilderCodec.builder(
                        TradeEventData.class, TradeEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (e, s) -> e.action = s, e -> e.action).add()
                .append(new KeyedCodec<>("Slot", Codec.STRING, true),
                        (e, s) -> e.slot = (int) FenmenexTrade.parseLong(s, -1), e -> String.valueOf(e.slot)).add()
                .append(new KeyedCodec<>("@MoneyAmount", Codec.STRING, true),
                        (e, s) -> e.moneyAmount = s, e -> e.moneyAmount).add()
                .build();
        /**
         * Defaults to empty, which handleDataEvent's switch ignores.
         */
        public String action = "";
        /**
         * -1 means there is no slot; a missing or non-numeric Slot leaves this value, and both
         * range checks in doAddItem and doRemoveOffer reject it.
         */
        public int slot = -1;
        /** typed money amount, bound from "#MoneyInput.Value". */
        public String moneyAmount = null;
    }

    /**
     * One page for each side; both read and change the same TradeSession, and all changes go
     * through the plugin so the other side's page is refreshed too.
     */
    public static class TradePage extends InteractiveCustomUIPage<TradeEventData> {
        final FenmenexTrade plugin;
        final TradeSession session;
        /**
         * Picks which half of the session this page edits; the other half is only displayed.
         */
        final boolean isA;
        /**
         * The player who sees this page; validation messages go only to them.
         */
        final PlayerRef owner;
        // inventory tile index -> {container index, slot}
        private final java.util.List<int[]> invSlotMap = new java.util.ArrayList<>();

        public TradePage(PlayerRef owner, FenmenexTrade plugin, TradeSession session, boolean isA) {
            // CanDismiss lets the player close the page without the buttons; onDismiss turns that
            // into a cancel.
            super(owner, CustomPageLifetime.CanDismiss, TradeEventData.CODEC);
            this.owner = owner; this.plugin = plugin; this.session = session; this.isA = isA;
        }

        /**
         * The first full render; refreshFull sends the same two sections later as an update.
         */
        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events,
                          Store<EntityStore> store) {
            // The page layout is appended first so that the selectors set below exist.
            cmd.append("Pages/TradePage.ui");
            buildSessionContent(cmd, events);
            buildInventoryContent(cmd, events, ref, store);
        }

        public void closePage() { try { this.close(); } catch (Throwable ignored) {} }

        @Override
        public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
            // The parent's dismiss handling runs first and its failures are ignored, so the trade
            // is still cancelled.
            try { super.onDismiss(ref, store); } catch (Throwable ignored) {}
            TradeSession s = this.session;
            // closing without using the buttons = "cancel".
            if (s != null && !s.closed) {
                // name(isA) is the player who dismissed this page. After a normal completion or a
                // cancel, closed is already true and no second message is sent.
                plugin.cancelTrade(s, s.name(isA) + " closed the trade. Items returned.");
            }
        }

        /* ---- live refresh helpers ---- */
        /** rebuild ONLY the session (TOP) part of this page. */
        void refreshSession() {
            // Leaves the inventory grid and invSlotMap as they were, so inventory tile indices
            // keep their meaning.
            try {
                UICommandBuilder cmd = new UICommandBuilder();
                UIEventBuilder ev = new UIEventBuilder();
                buildSessionContent(cmd, ev);
                sendUpdate(cmd, ev, false);
            } catch (Throwable ignored) {}
        }
        /** full rebuild: session + inventory (after an item is moved). */
        void refreshFull(Ref<EntityStore> ref, Store<EntityStore> store) {
            // Also rebuilds invSlotMap, so after an item moves, every tile's Slot value points at
            // the right container slot again.
            try {
                UICommandBuilder cmd = new UICommandBuilder();
                UIEventBuilder ev = new UIEventBuilder();
                buildSessionContent(cmd, ev);
                buildInventoryContent(cmd, ev, ref, store);
                sendUpdate(cmd, ev, false);
            } catch (Throwable ignored) {}
        }

        /* ---- TOP: trade session ---- */
        private void buildSessionContent(UICommandBuilder cmd, UIEventBuilder events) {
            // Draws the top half from this page's point of view: the offer columns, money
            // readouts, confirm status and countdown.
            TradeSession s = this.session;
            // CONFIRM / CANCEL bindings + the money-field SetMoney button that
            // carries the typed amount as a per-event binding value.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#SetMoneyButton",
                    EventData.of("Action", "setMoney").append("@MoneyAmount", "#MoneyInput.Value"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmButton",
                    EventData.of("Action", "confirm"), false);
            events.addEventBinding(CustomUIEventBindingType.Activating, "#CancelButton",
                    EventData.of("Action", "cancel"), false);

            // The title names the other side, through !isA.
            cmd.set("#TradeTitle.Text", "Trading with " + s.name(!isA));

            // YOUR offer column
            cmd.clear("#YourOfferGrid");
            // Only this side's column gets removeOffer buttons, and each button's Slot is its
            // index i in the offer list.
            java.util.List<ItemStack> mine = s.offer(isA);
            for (int i = 0; i < mine.size(); i++) {
                ItemStack it = mine.get(i);
                if (it == null) continue;
                // Offer lists never hold null, because doAddItem rejects a null copy, so i also
                // matches the position of each appended tile.
                String base = "#YourOfferGrid[" + i + "]";
                cmd.append("#YourOfferGrid", "Pages/TradeSlot.ui");
                cmd.set(base + " #ItemSlot.ItemId", it.getItemId());
                // The quantity label is set only for stacks larger than one.
                int q = safeQty(it); if (q > 1) cmd.set(base + " #ItemQuantity.Text", String.valueOf(q));
                events.addEventBinding(CustomUIEventBindingType.Activating, base + " #SlotButton",
                        EventData.of("Action", "removeOffer").append("Slot", String.valueOf(i)), false);
            }
            // THEIR offer column (display only)
            cmd.clear("#TheirOfferGrid");
            // No event bindings are added here, so this page cannot remove items from the other
            // side's offer.
            java.util.List<ItemStack> theirs = s.offer(!isA);
            for (int i = 0; i < theirs.size(); i++) {
                ItemStack it = theirs.get(i);
                if (it == null) continue;
                String base = "#TheirOfferGrid[" + i + "]";
                cmd.append("#TheirOfferGrid", "Pages/TradeSlot.ui");
                cmd.set(base + " #ItemSlot.ItemId", it.getItemId());
                int q = safeQty(it); if (q > 1) cmd.set(base + " #ItemQuantity.Text", String.valueOf(q));
            }

            // money readouts
            boolean hasEco = plugin.economy.available();
            // Both readouts are empty strings when no money backend is active.
            cmd.set("#YourMoney.Text", hasEco ? ("Your money: " + plugin.formatMoney(s.money(isA))) : "");
            cmd.set("#TheirMoney.Text", hasEco ? ("Their money: " + plugin.formatMoney(s.money(!isA))) : "");

            // confirm status + panel colours
            boolean mc = s.confirmed(isA), tc = s.confirmed(!isA);
            boolean both = mc && tc;
            // Each offer column's background changes with that side's confirm flag.
            cmd.set("#YourOfferCol.Background", mc ? "#1f5a2b" : "#16202a");
            cmd.set("#TheirOfferCol.Background", tc ? "#1f5a2b" : "#16202a");
            cmd.set("#YourStatus.Text", mc ? "You: CONFIRMED ✓" : "You: not confirmed");
            cmd.set("#YourStatus.Style.TextColor", mc ? "#5fe06a" : "#7caacc");
            cmd.set("#TheirStatus.Text", tc ? (s.name(!isA) + ": CONFIRMED ✓") : (s.name(!isA) + ": not confirmed"));
            cmd.set("#TheirStatus.Style.TextColor", tc ? "#5fe06a" : "#7caacc");
            cmd.set("#TradeTitle.Style.TextColor", both ? "#5fe06a" : "#d3d6db");
            // The countdown text is empty whenever the session is not finalizing.
            cmd.set("#Countdown.Text", s.finalizing ? ("Completing in " + s.countdown + "s...") : "");
        }

        /* ---- BOTTOM: your regular inventory ---- */
        private void buildInventoryContent(UICommandBuilder cmd, UIEventBuilder events,
                                           Ref<EntityStore> ref, Store<EntityStore> store) {
            // Cleared together with the grid so the mapping stays in step with the tiles rendered
            // below.
            invSlotMap.clear();
            cmd.clear("#InvGrid");
            Player p = store.getComponent(ref, Player.getComponentType());
            com.hypixel.hytale.server.core.inventory.Inventory inv = null;
            if (p != null) { try { inv = p.getInventory(); } catch (Throwable t) { inv = null; } }
            // With no Player component or inventory, the grid stays empty and the map has no
            // entries, so every addItem event is rejected.
            if (inv == null) return;

            // Container codes 0, 1 and 2 are the values doAddItem switches on, and tile indices
            // continue across containers. For example, hotbar items in slots 0 and 3 plus a
            // storage item in slot 5 become tiles 0, 1 and 2, mapped to {0,0}, {0,3} and {1,5}.
            int idx = 0;
            idx = renderContainer(cmd, events, safeHotbar(inv),   0, idx);
            idx = renderContainer(cmd, events, safeStorage(inv),  1, idx);
            idx = renderContainer(cmd, events, safeBackpack(inv), 2, idx);
        }

        /** render one container; SkipNull; record its slot-map; emit one tile
         *  per occupied slot; returns the next free tile index. Guarded. */
        private int renderContainer(UICommandBuilder cmd, UIEventBuilder events,
                                    ItemContainer container, int containerIndex, int baseIdx) {
            // A null container or a capacity of 0 or less renders nothing and hands back the same
            // tile index.
            int cap = capOf(container);
            if (container == null || cap <= 0) return baseIdx;
            int idx = baseIdx;
            for (int s = 0; s < cap; s++) {
                ItemStack item = null;
                // A slot that cannot be read is treated as empty.
                try { item = container.getItemStack((short) s); } catch (Throwable t) { item = null; }
                // Empty slots get no tile, so tile indices are compact and usually differ from
                // slot numbers.
                if (item == null || item.isEmpty()) continue;
                String base = "#InvGrid[" + idx + "]";
                cmd.append("#InvGrid", "Pages/TradeSlot.ui");
                cmd.set(base + " #ItemSlot.ItemId", item.getItemId());
                int q = safeQty(item); if (q > 1) cmd.set(base + " #ItemQuantity.Text", String.valueOf(q));
                events.addEventBinding(CustomUIEventBindingType.Activating, base + " #SlotButton",
                        EventData.of("Action", "addItem").append("Slot", String.valueOf(idx)), false);
                // Added at list position idx, the same number the tile's button sends as Slot.
                invSlotMap.add(new int[] {containerIndex, s});
                idx++;
            }
            return idx;
        }

        /* ---- container capacity: guarded ---- */
        private static int capOf(ItemContainer c) {
            // A container that cannot be queried counts as having no slots.
            if (c == null) return 0;
            try { return c.getCapacity(); } catch (Throwable t) { return 0; }
        }

        /* ---- event handler ---- */
        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, TradeEventData data) {
            if (data == null) return;
            TradeSession s = this.session;
            // An event that arrives after the trade has closed just closes this page.
            if (s == null || s.closed) { try { this.close(); } catch (Throwable ignored) {} return; }
            // A null action is handled like an unknown one and does nothing.
            String action = data.action == null ? "" : data.action;
            switch (action) {
                case "addItem":     doAddItem(ref, store, data.slot); break;
                case "removeOffer": doRemoveOffer(ref, store, data.slot); break;
                // the typed amount arrives bound from "#MoneyInput.Value".
                case "setMoney": doSetMoney(data.moneyAmount); break;
                case "confirm":  plugin.onConfirm(this, ref, store); break;
                case "cancel":
                    // Routed through cancelTrade, so both offer lists are returned and both pages
                    // close.
                    plugin.cancelTrade(s, s.name(isA) + " cancelled the trade. Items returned.");
                    break;
                default: break;
            }
        }

        /**
         * Escrows one inventory stack into this side's offer. The slot is a tile index from the
         * last render, translated through invSlotMap.
         */
        private void doAddItem(Ref<EntityStore> ref, Store<EntityStore> store, int slot) {
            TradeSession s = this.session;
            // No edits are allowed once the countdown has started.
            if (s.finalizing) return;
            if (slot < 0 || slot >= invSlotMap.size()) return;
            int[] mapped = invSlotMap.get(slot);
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p == null) return;
            com.hypixel.hytale.server.core.inventory.Inventory inv;
            try { inv = p.getInventory(); } catch (Throwable t) { return; }
            ItemContainer container;
            // Codes 3 and 4 select the tools and utility containers; any other code falls back to
            // storage.
            switch (mapped[0]) {
                case 0: container = safeHotbar(inv); break;
                case 1: container = safeStorage(inv); break;
                case 2: container = safeBackpack(inv); break;
                case 3: container = safeTools(inv); break;
                case 4: container = safeUtility(inv); break;
                default: container = safeStorage(inv); break;
            }
            if (container == null) return;
            short realSlot = (short) mapped[1];
            ItemStack item = null;
            // The slot is read again now, so what goes into escrow is whatever the slot holds at
            // this moment, not what the tile showed.
            try { item = container.getItemStack(realSlot); } catch (Throwable t) { return; }
            if (item == null || item.isEmpty()) return;
            // Checked before anything is removed, so a blocked item stays in the inventory.
            if (plugin.isBlacklistedItem(item.getItemId())) {
                owner.sendMessage(Message.raw("That item cannot be traded.")); return;
            }
            // The whole stack is escrowed; there is no partial quantity.
            int removeQty = safeQty(item);
            // The copy is made before removal, so a copy that fails leaves the inventory
            // untouched.
            ItemStack copy = plugin.copyStack(item);
            if (copy == null) return;
            ItemStackSlotTransaction removed;
            // If removal throws or returns null, nothing is added to the offer.
            try { removed = container.removeItemStackFromSlot(realSlot, removeQty); }
            catch (Throwable t) { return; }
            if (removed == null) return;
            // The offer gets the copy, not the container's own stack object.
            s.offer(isA).add(copy);
            // editing items dismisses the player's confirmation - reset both
            // and refresh everyone.
            plugin.afterOwnChange(this, ref, store);
        }

        /**
         * Gives one escrowed stack back to its owner. offerIdx is the list index carried by the
         * clicked tile in this side's offer column.
         */
        private void doRemoveOffer(Ref<EntityStore> ref, Store<EntityStore> store, int offerIdx) {
            TradeSession s = this.session;
            if (s.finalizing) return;
            java.util.List<ItemStack> mine = s.offer(isA);
            if (offerIdx < 0 || offerIdx >= mine.size()) return;
            // Removing shifts later items down by one; afterOwnChange re-renders the column so the
            // buttons carry the new indices.
            ItemStack returned = mine.remove(offerIdx);
            Player p = store.getComponent(ref, Player.getComponentType());
            // The stack goes back to the player's inventory, and any part that does not fit is
            // dropped at their position.
            if (p != null && returned != null) plugin.giveOrDrop(p, ref, store, returned);
            plugin.afterOwnChange(this, ref, store);
        }

        /**
         * Stages the typed amount as this side's money offer; the old amount is replaced, not
         * added to.
         */
        private void doSetMoney(String raw) {
            TradeSession s = this.session;
            if (s.finalizing) return;
            if (!plugin.economy.available()) {
                owner.sendMessage(Message.raw("Money trading is not available on this server.")); return;
            }
            // Bad input parses to -1 and is rejected, so "abc" and "-5" both give "Invalid
            // amount."; 0 is accepted and clears the money offer.
            long amt = FenmenexTrade.parseLong(raw, -1);
            if (amt < 0) { owner.sendMessage(Message.raw("Invalid amount.")); return; }
            // can't stage money you don't have.
            long have = plugin.economy.getBalance(s.uuid(isA));
            // For example, with a balance of 80 and a typed 100, the player is told they have "80
            // g" and nothing changes.
            if (amt > have) {
                owner.sendMessage(Message.raw("You don't have that much "
                        + plugin.config.currencyName + " (you have " + plugin.formatMoney(have) + ").")); return;
            }
            s.setMoney(isA, amt);
            // money change is part of "the offer" - reset confirms + refresh.
            plugin.resetConfirms(s);
            TradePage other = isA ? s.pageB : s.pageA;
            // Only the session parts are refreshed, because money does not change any inventory.
            try { this.refreshSession(); } catch (Throwable ignored) {}
            if (other != null) try { other.refreshSession(); } catch (Throwable ignored) {}
        }

        /* ---- ItemStack accessors: guarded ---- */
        private static int safeQty(ItemStack it) {
            // A quantity that cannot be read counts as 1.
            try { return it.getQuantity(); } catch (Throwable t) { return 1; }
        }
        /**
         * Each of these accessors returns null on failure, and callers treat null as a missing
         * container.
         */
        private static ItemContainer safeHotbar(Inventory inv) {
            try { return inv.getHotbar(); } catch (Throwable t) { return null; }
        }
        private static ItemContainer safeStorage(Inventory inv) {
            try { return inv.getStorage(); } catch (Throwable t) { return null; }
        }
        private static ItemContainer safeBackpack(Inventory inv) {
            try { return inv.getBackpack(); } catch (Throwable t) { return null; }
        }
        private static ItemContainer safeTools(Inventory inv) {
            try { return inv.getTools(); } catch (Throwable t) { return null; }
        }
        private static ItemContainer safeUtility(Inventory inv) {
            try { return inv.getUtility(); } catch (Throwable t) { return null; }
        }
    }

    /* ================= economy bridge (compat) =================
     * FenmenexMerchant or VaultUnlocked, both resolved by reflection. Every
     * method guards failures so money soft-disables when backend=none. */
    public String formatMoney(long amount) {
        // For example, 250 with symbol "g" gives "250 g".
        return amount + " " + config.currencySymbol;
    }

    /**
     * Calls one money backend through reflection. init picks the backend once, and every other
     * method returns a safe default (0 or false) on failure, or true for non-positive amounts.
     */
    public static class EconomyBridge {
        private final FenmenexTrade plugin;
        /**
         * True only when the class and all four of its methods were resolved.
         */
        private boolean merchantPresent = false;
        /**
         * True only when the entry class, the economy interface and all four of its methods were
         * resolved.
         */
        private boolean vaultPresent = false;

        // FenmenexMerchant
        private java.lang.reflect.Method mGet, mGetBal, mAddBal, mRemoveBal;
        // VaultUnlocked (Economy object resolved per call)
        private java.lang.reflect.Method mEconomyObj, eGetBal, eHas, eWithdraw, eDeposit;

        /**
         * Stays "none" until init runs, so available() is false before setup.
         */
        private String backend = "none";

        EconomyBridge(FenmenexTrade p) { this.plugin = p; }

        void init() {
            // ---- FenmenexMerchant (first-class) ----
            try {
                // Any missing class or method signature throws, leaving the flag false; a method
                // that resolved earlier stays set but is never used while its flag is false.
                Class<?> m = Class.forName("de.fenmenex.merchant.FenmenexMerchant");
                mGet = m.getMethod("get");
                mGetBal = m.getMethod("getBalance", java.util.UUID.class);
                mAddBal = m.getMethod("addBalance", java.util.UUID.class, long.class);
                mRemoveBal = m.getMethod("removeBalance", java.util.UUID.class, long.class);
                merchantPresent = true;
            } catch (Throwable t) { merchantPresent = false; }

            // ---- VaultUnlocked (fallback) ----
            try {
                // Resolved independently of the block above, so both backends can be present at
                // the same time.
                Class<?> vu = Class.forName("net.cfh.vault.VaultUnlocked");
                mEconomyObj = vu.getMethod("economyObj");
                Class<?> eco = Class.forName("net.milkbowl.vault2.economy.Economy");
                eGetBal = eco.getMethod("getBalance", String.class, java.util.UUID.class);
                eHas = eco.getMethod("has", String.class, java.util.UUID.class, java.math.BigDecimal.class);
                eWithdraw = eco.getMethod("withdraw", String.class, java.util.UUID.class, java.math.BigDecimal.class);
                eDeposit = eco.getMethod("deposit", String.class, java.util.UUID.class, java.math.BigDecimal.class);
                vaultPresent = true;
            } catch (Throwable t) { vaultPresent = false; }

            // honour config.moneyBackend + allowMoney
            String pref = plugin.config.moneyBackend == null ? "auto" : plugin.config.moneyBackend.toLowerCase();
            // An explicit merchant or vault choice never falls back to the other backend. For
            // example, "vault" with only the merchant backend present gives "none". Auto prefers
            // merchant, then vault.
            if (!plugin.config.allowMoney || pref.equals("none")) backend = "none";
            else if (pref.equals("merchant")) backend = merchantPresent ? "merchant" : "none";
            else if (pref.equals("vault")) backend = vaultPresent ? "vault" : "none";
            else backend = merchantPresent ? "merchant" : (vaultPresent ? "vault" : "none");
        }

        /**
         * Checked before money is shown, staged or swapped.
         */
        public boolean available() { return !backend.equals("none"); }
        public String backend() { return backend; }
        public boolean merchantPresent() { return merchantPresent; }
        public boolean vaultPresent() { return vaultPresent; }

        /**
         * The static get() is called with a null receiver; any failure yields null, which callers
         * treat as "no backend".
         */
        private Object merchantInst() { try { return mGet.invoke(null); } catch (Throwable t) { return null; } }
        /**
         * The economy object is fetched again on each call rather than cached.
         */
        private Object vaultEco() { try { return mEconomyObj.invoke(null); } catch (Throwable t) { return null; } }

        /**
         * Returns 0 when there is no backend, on any failure, or for a null result. A vault
         * balance is a BigDecimal, and longValue drops its fraction, so 12.75 becomes 12.
         */
        public long getBalance(UUID uuid) {
            try {
                if (backend.equals("merchant")) {
                    Object m = merchantInst(); if (m == null) return 0;
                    Object r = mGetBal.invoke(m, uuid);
                    return r == null ? 0L : ((Number) r).longValue();
                } else if (backend.equals("vault")) {
                    Object e = vaultEco(); if (e == null) return 0;
                    Object r = eGetBal.invoke(e, "FenmenexTrade", uuid);
                    return r == null ? 0L : ((java.math.BigDecimal) r).longValue();
                }
            } catch (Throwable t) { return 0L; }
            return 0L;
        }

        /**
         * Any amount of 0 or less is always affordable. The merchant backend compares getBalance,
         * and the vault backend asks its own has method.
         */
        public boolean has(UUID uuid, long amount) {
            if (amount <= 0) return true;
            try {
                if (backend.equals("merchant")) {
                    return getBalance(uuid) >= amount;
                } else if (backend.equals("vault")) {
                    Object e = vaultEco(); if (e == null) return false;
                    Object r = eHas.invoke(e, "FenmenexTrade", uuid, java.math.BigDecimal.valueOf(amount));
                    return Boolean.TRUE.equals(r);
                }
            } catch (Throwable t) { return false; }
            return false;
        }

        /**
         * The merchant backend counts only a Boolean TRUE result as success; the vault backend
         * counts any call that does not throw as success, whatever it returns.
         */
        public boolean withdraw(UUID uuid, long amount) {
            if (amount <= 0) return true;
            try {
                if (backend.equals("merchant")) {
                    Object m = merchantInst(); if (m == null) return false;
                    Object r = mRemoveBal.invoke(m, uuid, amount);
                    return Boolean.TRUE.equals(r);
                } else if (backend.equals("vault")) {
                    Object e = vaultEco(); if (e == null) return false;
                    eWithdraw.invoke(e, "FenmenexTrade", uuid, java.math.BigDecimal.valueOf(amount));
                    return true;
                }
            } catch (Throwable t) { return false; }
            return false;
        }

        /**
         * Success follows the same rules as withdraw: Boolean TRUE for merchant, and no exception
         * for vault.
         */
        public boolean deposit(UUID uuid, long amount) {
            if (amount <= 0) return true;
            try {
                if (backend.equals("merchant")) {
                    Object m = merchantInst(); if (m == null) return false;
                    Object r = mAddBal.invoke(m, uuid, amount);
                    return Boolean.TRUE.equals(r);
                } else if (backend.equals("vault")) {
                    Object e = vaultEco(); if (e == null) return false;
                    eDeposit.invoke(e, "FenmenexTrade", uuid, java.math.BigDecimal.valueOf(amount));
                    return true;
                }
            } catch (Throwable t) { return false; }
            return false;
        }
    }
}
