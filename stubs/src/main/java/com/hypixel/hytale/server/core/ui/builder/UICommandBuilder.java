// Stand-in for the Hytale server: the page commands to send, in order: {op, selector, argument}.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    public final List<String[]> commands = new ArrayList<>();

    public void append(String document) { commands.add(new String[] {"append", null, document}); }
    public void append(String selector, String document) { commands.add(new String[] {"append", selector, document}); }
    public void set(String selector, String value) { commands.add(new String[] {"set", selector, value}); }
    public void clear(String selector) { commands.add(new String[] {"clear", selector, null}); }
}
