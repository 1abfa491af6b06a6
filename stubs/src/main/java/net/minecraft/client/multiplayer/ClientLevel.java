// Stand-in for the game's ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's level: a view of the server level's world (same blocks, same entity objects),
 * showing only the entities the server sends to the player (Entity.m_6459_).
 */
public class ClientLevel extends Level {
    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
    }

    private static boolean shown(Entity e) {
        if (e == null) return false;
        LocalPlayer lp = Minecraft.m_91087_().f_91074_;
        if (lp == null || !(lp.serverPlayer() instanceof ServerPlayer viewer) || e == viewer) return true;
        return e.m_6459_(viewer);
    }

    /**
     * A hidden entity gives null here, where the game's client level simply never receives it from
     * the server.
     */
    @Override
    public Entity m_6815_(int id) {
        Entity e = super.m_6815_(id);
        return shown(e) ? e : null;
    }

    @Override
    public List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : super.allEntities()) if (shown(e)) out.add(e);
        return out;
    }
}
