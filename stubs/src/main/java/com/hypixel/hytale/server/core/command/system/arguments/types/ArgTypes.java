// Stand-in for the Hytale server: argument parsers.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    public static final Function<String, String> STRING = s -> s;

    private ArgTypes() {}
}
