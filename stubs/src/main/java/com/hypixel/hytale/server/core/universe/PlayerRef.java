// Stand-in for the Hytale server: an online player. Every message to them is printed as [NAME] text.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import java.util.UUID;

public class PlayerRef {
    private final UUID uuid;
    private final String username;
    private final Player component = new Player(this);
    /** host: the world the player is in. */
    public World world;

    public PlayerRef(String username) { this.username = username; this.uuid = Universe.get().accountUuid(username); }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public Player getComponent() { return component; }

    public void sendMessage(Message message) { System.out.println("[" + username + "] " + message.text); }
}
