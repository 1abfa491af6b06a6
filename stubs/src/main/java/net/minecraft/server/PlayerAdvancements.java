// Stand-in for the game's PlayerAdvancements.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AdvancementEvent;

/** The advancements one player has made. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    /**
     * Progress lives only in this map, with no per-player save file as the game keeps.
     */
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) { this.player = player; }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return this.progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }

    /** Plain helper: marks the advancement done and posts AdvancementEarnEvent (once). */
    public boolean award(Advancement advancement) {
        AdvancementProgress p = this.m_135996_(advancement);
        if (p.m_8193_()) return false;
        p.setDone(true);
        MinecraftForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(this.player, advancement));
        return true;
    }
}
