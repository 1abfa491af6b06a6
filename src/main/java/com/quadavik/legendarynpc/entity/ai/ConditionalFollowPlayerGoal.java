/*
 * Moves the NPC toward a player while its follow flag is on. m_8036_ picks a player found by
 * m_45930_ within getFollowRadius() and stores it in target. m_8045_ keeps that player while it
 * stays between 2.5 and twice the radius away. m_8037_ turns toward the player and re-paths, and
 * m_8041_ clears target.
 */
package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.entity.NpcEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Follows the nearest player while the NPC's "follow" flag is on. */
public class ConditionalFollowPlayerGoal extends Goal {
    private final NpcEntity npc;
    private final double speedModifier;
    private Player target;

    public ConditionalFollowPlayerGoal(NpcEntity npc, double speedModifier) {
        this.npc = npc;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!this.npc.isFollowing()) return false;
        Player player = this.npc.m_9236_().m_45930_(this.npc, this.npc.getFollowRadius());
        if (player == null || player.m_5833_()) return false;
        // The goal starts only beyond 3 blocks but m_8045_ stops it only under 2.5, so a player at
        // 2.8 keeps a running follow going but cannot start a new one.
        if (this.npc.m_20270_(player) < 3.0F) return false;
        this.target = player;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return this.npc.isFollowing() && this.target != null && this.target.m_6084_()
                && !this.target.m_5833_()
                && this.npc.m_20270_(this.target) > 2.5F
                && this.npc.m_20270_(this.target) < this.npc.getFollowRadius() * 2.0F;
    }

    @Override
    public void m_8037_() {
        this.npc.m_21563_().m_24960_(this.target, 30.0F, 30.0F);
        // The path is rebuilt when m_26571_ returns true or on every tenth tick count (10, 20,
        // ...), so a moving player is tracked without a new path on every tick.
        if (this.npc.m_21573_().m_26571_() || this.npc.f_19797_ % 10 == 0) {
            this.npc.m_21573_().m_5624_(this.target, this.speedModifier);
        }
    }

    @Override
    public void m_8041_() {
        this.target = null;
        this.npc.m_21573_().m_26573_();
    }
}
