// Stand-in for the game's LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The client's player: shares the server player's inventory and answers its game mode. */
public class LocalPlayer extends AbstractClientPlayer {
    private final Player serverPlayer;

    public LocalPlayer(ClientLevel level, Player serverPlayer) {
        super(level, serverPlayer.m_7755_().getString());
        this.serverPlayer = serverPlayer;
        // The inventory is shared with the server player, not kept in step by packets as in the
        // game.
        shareInventory(serverPlayer.m_150109_());
    }

    public Player serverPlayer() { return serverPlayer; }

    @Override
    public boolean m_7500_() { return serverPlayer.m_7500_(); }

    @Override
    public boolean m_5833_() { return serverPlayer.m_5833_(); }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Prints to standard output instead of showing the chat or action-bar overlay the game
        // draws.
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
