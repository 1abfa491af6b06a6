/*
 * Limits NearestAttackableTargetGoal to times when isHostile() is true, with a search range tied
 * to the NPC's follow radius. m_8036_ rebuilds the parent's f_26051_ conditions only when that
 * radius has changed since the last call.
 */
package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.entity.NpcEntity;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;

/** Targets the nearest player while the NPC's "hostile" flag is on. */
public class ConditionalTargetPlayerGoal extends NearestAttackableTargetGoal<Player> {
    private final NpcEntity npc;
    /**
     * Starts at -1 so that the first m_8036_ call builds the conditions, unless the radius is
     * itself -1.
     */
    private int lastRadius = -1;

    public ConditionalTargetPlayerGoal(NpcEntity npc) {
        super(npc, Player.class, true);
        this.npc = npc;
    }

    @Override
    public boolean m_8036_() {
        // Rebuild the targeting conditions whenever the follow radius changes.
        int radius = this.npc.getFollowRadius();
        if (radius != this.lastRadius) {
            this.lastRadius = radius;
            this.f_26051_ = TargetingConditions.m_148352_().m_26883_(radius);
        }
        return this.npc.isHostile() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.npc.isHostile() && super.m_8045_();
    }
}
