/*
 * Runs the trade plugin end to end through the console host in HytaleServer and checks what it
 * prints. Each test writes or deletes config.json, feeds scripted player lines to
 * HytaleServer.run, and searches the captured output for chat lines, page values and inventory
 * dumps. run also fails any test whose output holds a UI error or a server error line, so every
 * scenario also checks that the pages only touch declared, bound elements. hotbar reads live
 * inventories after run returns, because run resets the Universe only at its start and the last
 * run's players stay readable until the next one.
 */
package de.fenmenex.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.Universe;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The trade features, through the plugin as the stand-in server loads it, driven by console lines. */
class FenmenexTradeTest {
    /**
     * Path relative to the working directory, shared by every test. run deletes it first, so a
     * null config means the plugin starts with no file at all.
     */
    static final Path CONFIG = Paths.get("mods", "de.fenmenex_FenmenexTrade", "config.json");
    /**
     * Common prefix: Alice gets Rock x5 in hotbar[0] and Bomb_Small x2 in hotbar[1], and Bob gets
     * Wood x10 in hotbar[0]. The request and accept at the end leave both trade pages open, so
     * lines appended by trading act on an open trade.
     */
    static final String[] TRADING = {"join Alice", "join Bob", "give Alice Rock 5", "give Alice Bomb_Small 2", "give Bob Wood 10",
            "Alice /trade Bob", "Bob /trade accept"};

    /** runs the console on these lines with this config.json (none: no file); returns what it printed. */
    static String run(String config, String... lines) throws Exception {
        // Without the delete, a config written by an earlier test would be read by this one.
        Files.deleteIfExists(CONFIG);
        // Directories are created only when a file is written, since the mods folder may not exist
        // on the first run.
        if (config != null) { Files.createDirectories(CONFIG.getParent()); Files.writeString(CONFIG, config); }
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // One autoflushing UTF-8 stream takes both out and err, so lines printed to err keep their
        // place among the rest.
        PrintStream capture = new PrintStream(buf, true, StandardCharsets.UTF_8);
        System.setOut(capture); System.setErr(capture);
        // Input is read line by line. run returns only after the last line and the plugin's stop,
        // so what stop prints is captured too. The finally restores both streams even when run
        // throws.
        try { HytaleServer.run(new BufferedReader(new StringReader(String.join("\n", lines)))); }
        finally { System.setOut(out); System.setErr(err); }
        String printed = buf.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real stdout so it shows in the test log.
        out.print(printed);
        // A test fails on any page or line error even when all its expected strings are present.
        assertFalse(printed.contains("UI error") || printed.contains("[server] error"), printed);
        return printed;
    }
    /**
     * Copies TRADING into a new list so the shared array is never changed.
     */
    static String[] trading(String... more) {
        List<String> l = new ArrayList<>(List.of(TRADING)); l.addAll(List.of(more));
        return l.toArray(new String[0]);
    }
    /**
     * The failure message names the first expected substring that is absent.
     */
    static void has(String out, String... expected) { for (String e : expected) assertTrue(out.contains(e), "missing: " + e); }
    /**
     * Counts non-overlapping matches. The -1 limit keeps trailing empty parts, so a match at the
     * very end still counts: "ab,ab" split on "ab" gives 3 parts, so the count is 2. Pattern.quote
     * makes "[" and "." literal.
     */
    static int count(String out, String s) { return out.split(java.util.regex.Pattern.quote(s), -1).length - 1; }
    /**
     * Returns the stack's text, such as "Rock x5", or null for an empty slot. The player must
     * still be online at the end of the last run.
     */
    static String hotbar(String player, int slot) {
        var p = Universe.get().getPlayerByUsername(player, NameMatching.EXACT_IGNORE_CASE);
        var it = p.getComponent().getInventory().getHotbar().getItemStack((short) slot);
        return it == null ? null : it.toString();
    }

    @Test void loadsWritesDefaultsAndReadsAnExistingConfig() throws Exception {
        // No config exists here, so the file read on the next line must have been created by the
        // plugin during load.
        has(run(null, "join Alice", "Alice /trade"), "[server] loaded de.fenmenex:FenmenexTrade", "[Alice] Usage: /trade <player>");
        JsonObject written = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals(3, written.get("confirmSeconds").getAsInt());
        assertEquals("auto", written.get("moneyBackend").getAsString());
        assertEquals(0, written.getAsJsonArray("blacklistItems").size());
        // an existing file is read; the lists and names it lacks get their defaults
        String out = run("{\"currencySymbol\": \"c\", \"blacklistedWorlds\": [\"arena\"], \"blacklistItems\": null, \"currencyName\": null}",
                trading("Alice click #InvGrid[0] #SlotButton", "Bob type #MoneyInput 5", "Bob click #SetMoneyButton",
                        "Alice show", "join Carol arena", "Carol /trade Bob"));
        // "c" in the money texts shows currencySymbol was read. Rock being offered shows a null
        // blacklistItems acts as the empty default. Carol being refused shows the arena entry was
        // read.
        has(out, "#YourMoney.Text = Your money: 0 c", "#YourOfferGrid[0] #ItemSlot.ItemId = Rock",
                "[Bob] You don't have that much gold (you have 0 c).", "[Carol] Trading is disabled in this world.");
    }

    @Test void requestAndItsRefusals() throws Exception {
        // "bob" in lower case still finds Bob. Once Bob accepts, Carol's request to Alice and
        // Alice's request to Carol are both refused because Alice is busy.
        String out = run(null, "join Alice", "join Bob", "join Carol", "Alice /trade bob", "Alice /trade Alice", "Alice /trade Dan",
                "Bob /trade accept", "Carol /trade Alice", "Alice /trade Carol");
        has(out, "[Alice] Trade request sent to Bob.",
                "[Bob] Alice wants to trade. Type /trade accept to accept, /trade deny to decline.",
                "[Alice] You can't trade with yourself.", "[Alice] Player 'Dan' not found.",
                "[Carol] Alice is already in a trade.", "[Alice] You are already in a trade. Finish or cancel it first.");
    }

    @Test void denyAndDeclineTellTheRequester() throws Exception {
        // Bob's first deny comes before any request, and his accept comes after "decline" already
        // used the request up. Both give the same refusal, so it appears twice; "decline" behaves
        // like "deny".
        String out = run(null, "join Alice", "join Bob", "Bob /trade deny", "Alice /trade Bob", "Bob /trade decline", "Bob /trade accept");
        has(out, "[Bob] Trade request from Alice declined.", "[Alice] Bob declined your trade request.");
        assertEquals(2, count(out, "[Bob] You have no pending trade request."));
    }

    @Test void acceptOpensBothPagesAndItsRefusals() throws Exception {
        // Refusals come in order: Bob in another world, then both in the blacklisted arena. Only
        // the last pair, with both back in default, opens the pages shown by Alice show and Bob
        // show.
        String out = run("{\"blacklistedWorlds\": [\"arena\"]}", "join Alice", "join Bob", "Alice /trade Bob", "join Bob other",
                "Bob /trade accept", "Alice /trade Bob", "join Alice arena", "join Bob arena", "Bob /trade accept",
                "join Alice", "join Bob", "Alice /trade Bob", "Bob /trade accept", "Alice show", "Bob show");
        has(out, "[Bob] You must be in the same world to trade.", "[Bob] Trading is disabled in this world.",
                "[Alice] Trade with Bob started.", "[Bob] Trade with Alice started.",
                "#TradeTitle.Text = Trading with Bob", "#TradeTitle.Text = Trading with Alice");
    }

    @Test void pageShowsBothSidesAndTheInventory() throws Exception {
        // Each give is its own stack in the next empty slot, so Bob has Wood, Apple, seven Stone
        // stacks and Iron. After Wood is offered, the inventory grid lists the rest without a gap:
        // Apple at 0 and Iron at 8.
        String out = run(null, "join Alice", "join Bob", "give Bob Wood 10", "give Bob Apple 1",
                "give Bob Stone 1", "give Bob Stone 1", "give Bob Stone 1", "give Bob Stone 1", "give Bob Stone 1",
                "give Bob Stone 1", "give Bob Stone 1", "give Bob Iron 3", "Alice /trade Bob", "Bob /trade accept",
                "Bob click #InvGrid[0] #SlotButton", "Alice click #ConfirmButton", "Bob show");
        // Only Alice has confirmed, so Bob's page shows her as CONFIRMED and the countdown stays
        // empty.
        has(out, "#TradeTitle.Text = Trading with Alice", "#YourMoney.Text = Your money: 0 g", "#TheirMoney.Text = Their money: 0 g",
                "#YourStatus.Text = You: not confirmed", "#TheirStatus.Text = Alice: CONFIRMED", "#Countdown.Text = ",
                "#YourOfferGrid[0] #ItemSlot.ItemId = Wood", "#YourOfferGrid[0] #ItemQuantity.Text = 10",
                "#InvGrid[0] #ItemSlot.ItemId = Apple", "#InvGrid[8] #ItemSlot.ItemId = Iron", "#InvGrid[8] #ItemQuantity.Text = 3");
    }

    @Test void offerMovesTheStackAndRefusesBlacklistedItems() throws Exception {
        // InvGrid[1] is Bomb_Small and InvGrid[0] is Rock. The "bomb" entry refuses Bomb_Small, so
        // blacklist matching is not an exact, case-sensitive comparison.
        String out = run("{\"blacklistItems\": [\"bomb\"]}", trading("Alice click #InvGrid[1] #SlotButton",
                "Alice click #InvGrid[0] #SlotButton", "Alice show", "Bob show"));
        // The refused Bomb stays in hotbar[1]; only Rock leaves the inventory. With Rock offered,
        // Bomb moves up to InvGrid[0].
        has(out, "[Alice] That item cannot be traded.", "#YourOfferGrid[0] #ItemSlot.ItemId = Rock",
                "#TheirOfferGrid[0] #ItemSlot.ItemId = Rock", "#InvGrid[0] #ItemSlot.ItemId = Bomb_Small",
                "== Alice's inventory, in world default\n  hotbar[1] Bomb_Small x2\n==");
    }

    @Test void takeBackReturnsTheStack() throws Exception {
        // Clicking the offered slot takes Rock back, which empties the offer grids on both pages.
        String out = run(null, trading("Alice click #InvGrid[0] #SlotButton", "Alice click #YourOfferGrid[0] #SlotButton", "Alice show", "Bob show"));
        assertFalse(out.contains("#TheirOfferGrid[0]") || out.contains("#YourOfferGrid[0]"));
        // Rock returns to hotbar[0], so Bomb_Small keeps hotbar[1].
        has(out, "== Alice's inventory, in world default\n  hotbar[0] Rock x5\n  hotbar[1] Bomb_Small x2");
    }

    @Test void confirmResetOnChangeCountdownAndSwap() throws Exception {
        // Bob's offer after Alice's confirm resets the confirmation, so both confirm again.
        // confirmSeconds 1 gives the countdown text, and the 1.6 s wait lets it run out before the
        // final shows.
        String out = run("{\"confirmSeconds\": 1}", trading("Alice click #InvGrid[0] #SlotButton", "Alice click #ConfirmButton",
                "Bob click #InvGrid[0] #SlotButton", "Alice click #ConfirmButton", "Bob click #ConfirmButton", "Alice show",
                "wait 1.6", "Alice show", "Bob show"));
        has(out, "[Alice] The offer changed - both players must confirm again.", "[Bob] The offer changed - both players must confirm again.",
                "#Countdown.Text = Completing in 1s...", "[Alice] Trade with Bob completed!", "[Bob] Trade with Alice completed!",
                "== Alice: no page open", "== Bob: no page open");
        // Alice's hotbar[0] was freed by her offered Rock, so the Wood she receives lands there,
        // and Bob's Rock lands in the slot his Wood left.
        assertEquals("Wood x10", hotbar("Alice", 0));
        assertEquals("Rock x5", hotbar("Bob", 0));
    }

    @Test void cancelButtonAndClosingReturnEveryItem() throws Exception {
        // The first trade ends with Bob's cancel button. The second, with roles swapped, ends when
        // Alice closes the page. Alice's show after each end is expected to print the same no-page
        // text and returned Rock, hence the count of 2 on the next lines.
        String out = run(null, trading("Alice click #InvGrid[0] #SlotButton", "Bob click #InvGrid[0] #SlotButton",
                "Bob click #CancelButton", "Alice show", "Bob /trade Alice", "Alice /trade accept", "Alice click #InvGrid[0] #SlotButton",
                "Alice close", "Alice show", "Bob show"));
        has(out, "[Alice] Bob cancelled the trade. Items returned.", "[Bob] Alice closed the trade. Items returned.",
                "== Bob: no page open\n== Bob's inventory, in world default\n  hotbar[0] Wood x10");
        assertEquals(2, count(out, "== Alice: no page open\n== Alice's inventory, in world default\n  hotbar[0] Rock x5"));
    }

    @Test void requestExpires() throws Exception {
        // The 6.5 s wait leaves a margin past the 5 s expiry, so Bob's accept comes after the
        // request is gone.
        String out = run("{\"requestExpireSeconds\": 5}", "join Alice", "join Bob", "Alice /trade Bob", "wait 6.5", "Bob /trade accept");
        has(out, "[Alice] Your trade request expired.", "[Bob] A trade request expired.", "[Bob] You have no pending trade request.");
    }

    @Test void leavingTheWorldCancelsTheTrade() throws Exception {
        // Moving Alice to world other mid-trade ends it. Her Rock is expected back in her
        // inventory in the new world.
        String out = run(null, trading("Alice click #InvGrid[0] #SlotButton", "join Alice other", "wait 1.6", "Alice show"));
        has(out, "[Alice] A player left. Trade cancelled, items returned.", "[Bob] A player left. Trade cancelled, items returned.",
                "== Alice: no page open", "== Alice's inventory, in world other\n  hotbar[0] Rock x5");
    }

    @Test void disconnectDropsRequestsAndCancelsTheTrade() throws Exception {
        // Alice leaves with Rock offered and Bob with Wood offered. Carol's request to Bob is
        // dropped when Carol leaves, so Bob's later accept finds nothing.
        String out = run(null, trading("Alice click #InvGrid[0] #SlotButton", "Bob click #InvGrid[0] #SlotButton", "leave Alice",
                "join Carol", "Carol /trade Bob", "leave Carol", "Bob /trade accept", "Bob show", "join Alice", "wait 1.6", "Alice show"));
        has(out, "[Bob] The other player disconnected. Trade cancelled, items returned.", "[Bob] You have no pending trade request.",
                "== Bob: no page open\n== Bob's inventory, in world default\n  hotbar[0] Wood x10",
                "== Alice's inventory, in world default\n  hotbar[0] Rock x5"); // the leaver's escrow, back once they rejoin
    }

    @Test void serverStopReturnsTheEscrow() throws Exception {
        // No line ends the trade. The end of input stops the plugin, and the stop must cancel and
        // return both offers.
        String out = run(null, trading("Alice click #InvGrid[0] #SlotButton", "Bob click #InvGrid[0] #SlotButton"));
        has(out, "[Alice] Server reloading - trade cancelled, items returned.");
        assertEquals("Rock x5", hotbar("Alice", 0));
        assertEquals("Wood x10", hotbar("Bob", 0));
    }

    @Test void noRoomDropsTheStack() throws Exception {
        List<String> lines = new ArrayList<>(List.of("join Alice", "join Bob", "give Bob Wood 10", "Alice /trade Bob", "Bob /trade accept"));
        // With 27 single Dirt stacks in Alice's inventory, the expected line shows that the Wood
        // she receives on completion is dropped at her rather than lost.
        for (int i = 0; i < 27; i++) lines.add("give Alice Dirt 1");
        lines.addAll(List.of("Bob click #InvGrid[0] #SlotButton", "Alice click #ConfirmButton", "Bob click #ConfirmButton", "wait 1.6"));
        has(run("{\"confirmSeconds\": 1}", lines.toArray(new String[0])), "[default] dropped Wood x10 at Alice");
    }

    @Test void stageMoneyAndItsRefusals() throws Exception {
        // The click before anything is typed and the click after "abc" both give "Invalid
        // amount.", hence the count of 2. 101 exceeds her 100, and 40 is accepted and shows on
        // Bob's page.
        String out = run(null, trading("money Alice 100", "Alice click #SetMoneyButton", "Alice type #MoneyInput abc",
                "Alice click #SetMoneyButton", "Alice type #MoneyInput 101", "Alice click #SetMoneyButton",
                "Alice type #MoneyInput 40", "Alice click #SetMoneyButton", "Bob show"));
        assertEquals(2, count(out, "[Alice] Invalid amount."));
        has(out, "[Alice] You don't have that much gold (you have 100 g).", "#TheirMoney.Text = Their money: 40 g");
        // With moneyBackend none, staging is refused and the money text is empty. The trailing \n
        // in the expected string pins the value to empty, not just a prefix.
        out = run("{\"moneyBackend\": \"none\"}", trading("money Alice 100", "Alice type #MoneyInput 40",
                "Alice click #SetMoneyButton", "Alice show"));
        has(out, "[Alice] Money trading is not available on this server.", "#YourMoney.Text = \n");
    }

    @Test void moneyChangesSidesThroughEitherBackend() throws Exception {
        for (String backend : new String[] {"auto", "vault"}) {
            // The final "money X 0" lines add nothing and only print both balances after
            // completion.
            String out = run("{\"confirmSeconds\": 1, \"moneyBackend\": \"" + backend + "\"}", trading("money Alice 100", "money Bob 50",
                    "Alice type #MoneyInput 30", "Alice click #SetMoneyButton", "Bob type #MoneyInput 20", "Bob click #SetMoneyButton",
                    "Alice click #ConfirmButton", "Bob click #ConfirmButton", "wait 1.6", "money Alice 0", "money Bob 0"));
            // Alice pays 30 and gets 20, so 100 becomes 90, and Bob's 50 becomes 60. auto moves
            // the first printed balance and vault the second, while the other balance stays at its
            // deposit.
            has(out, backend.equals("auto") ? "[money] Alice: FenmenexMerchant 90, VaultUnlocked 100" : "[money] Alice: FenmenexMerchant 100, VaultUnlocked 90",
                    backend.equals("auto") ? "[money] Bob: FenmenexMerchant 60, VaultUnlocked 50" : "[money] Bob: FenmenexMerchant 50, VaultUnlocked 60");
        }
    }

    @Test void unpayableMoneyCancelsAndReturnsTheItems() throws Exception {
        // Alice stages 60 of her 100, then drops to 50 after both confirm, so the payment fails
        // when the countdown ends.
        String out = run("{\"confirmSeconds\": 1}", trading("money Alice 100", "Alice click #InvGrid[0] #SlotButton",
                "Alice type #MoneyInput 60", "Alice click #SetMoneyButton", "Alice click #ConfirmButton", "Bob click #ConfirmButton",
                "money Alice -50", "wait 1.6", "money Bob 0"));
        // Bob's balances stay at 0, so no part of the failed payment reached him.
        has(out, "[Alice] Money transfer failed. Trade cancelled, items returned.", "[money] Bob: FenmenexMerchant 0, VaultUnlocked 0");
        assertEquals("Rock x5", hotbar("Alice", 0));
    }
}
