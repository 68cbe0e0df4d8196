// Stand-in for the Hytale server: the one custom page a player has open.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PageManager {
    InteractiveCustomUIPage<?> page;

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        page.manager = this; page.ref = ref; page.store = store;
        this.page = page;
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, cmd, events, store);
        page.apply(cmd, events);
    }

    /** host: the open page, or null. */
    public InteractiveCustomUIPage<?> getPage() { return page; }
}
