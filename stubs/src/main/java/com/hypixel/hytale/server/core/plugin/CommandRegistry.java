// Stand-in for the Hytale server: a plugin's commands by name.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import java.util.HashMap;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();

    public void registerCommand(AbstractPlayerCommand command) { commands.put(command.getName(), command); }
    public AbstractPlayerCommand get(String name) { return commands.get(name); }
}
