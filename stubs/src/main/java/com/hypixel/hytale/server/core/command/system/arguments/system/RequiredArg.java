// Stand-in for the Hytale server: a positional argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import java.util.function.Function;

public class RequiredArg<T> {
    private final int index;
    private final Function<String, T> type;

    public RequiredArg(int index, Function<String, T> type) { this.index = index; this.type = type; }

    public T get(CommandContext ctx) {
        String s = ctx.arg(index);
        return s == null ? null : type.apply(s);
    }
}
