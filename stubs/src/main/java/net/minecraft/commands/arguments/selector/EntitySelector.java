// Stand-in for the game's EntitySelector.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player selector: a player name, or @s / @p (kind 's' / 'p'). */
public class EntitySelector {
    private final String playerName;
    private final char kind;

    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (kind == 's') {
            if (source.entity() instanceof ServerPlayer p) return p;
            throw new CommandSyntaxException("No player was found");
        }
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
            if (playerName != null) {
                if (p.m_7755_().getString().equalsIgnoreCase(playerName)) return p;
                continue;
            }
            double d = source.position() == null ? 0 : p.m_20182_().m_82557_(source.position());
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        if (best == null) throw new CommandSyntaxException("No player was found");
        return best;
    }
}
