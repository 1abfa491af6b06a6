// Stand-in for the game's MinecraftServer.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** The integrated server: one overworld, the players, the commands, a tick counter. */
public class MinecraftServer {
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerLevel overworld;
    private int tickCount;

    /** The game's one level, the flat overworld. */
    public MinecraftServer() {
        this.overworld = new ServerLevel(this);
    }

    public int m_129921_() {
        return tickCount;
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return overworld.m_46472_().equals(dimension) ? overworld : null;
    }

    public Commands m_129892_() {
        return commands;
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** One server tick: ServerTickEvent START, the level (entities), PlayerTickEvent per player, ServerTickEvent END. */
    public void tickServer() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) {
            // The START and END events come back to back with nothing between; in the game Forge
            // fires them around the player's own tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
