// Stand-in for the game's ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's level: a view of the server level's world (same blocks, same entity objects). */
public class ClientLevel extends Level {
    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
    }
}
