// Stand-in for the Hytale server: one run of a command, by a player, with its words.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

public class CommandContext {
    private final PlayerRef sender;
    private final String[] args;

    public CommandContext(PlayerRef sender, String[] args) { this.sender = sender; this.args = args; }

    public void sendMessage(Message message) { sender.sendMessage(message); }
    /** the argument at index, or null when it is missing. */
    public String arg(int index) { return index < args.length ? args[index] : null; }
}
