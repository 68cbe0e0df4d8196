// Stand-in for the Hytale server: a command that a player runs in the world they are in.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import java.util.function.Function;

public abstract class AbstractPlayerCommand {
    private final String name;
    private int argCount;

    public AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }
    /** every player may run it: the stand-in has no permissions. */
    protected void requireNoPermission() {}
    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        return new RequiredArg<>(argCount++, type);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** host: the player typed this command with these words. */
    public void run(PlayerRef player, String[] args) {
        World w = player.world;
        execute(new CommandContext(player, args), w.getEntityStore().getStore(), w.getEntityRef(player.getUuid()), player, w);
    }
}
