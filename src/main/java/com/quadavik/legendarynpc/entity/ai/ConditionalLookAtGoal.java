/*
 * Wraps LookAtPlayerGoal so that both of its checks also need looksAtPlayer() to be true and
 * isPosing() to be false, and these are tested before the parent check. Turning either flag off
 * ends a running glance at the next m_8045_ call.
 */
package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.entity.NpcEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;

/** Glances at the nearest player while the NPC looks at players and isn't posing. */
public class ConditionalLookAtGoal extends LookAtPlayerGoal {
    private final NpcEntity npc;

    public ConditionalLookAtGoal(NpcEntity npc, Class<? extends LivingEntity> target, float range) {
        super(npc, target, range);
        this.npc = npc;
    }

    @Override
    public boolean m_8036_() {
        return this.npc.looksAtPlayer() && !this.npc.isPosing() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.npc.looksAtPlayer() && !this.npc.isPosing() && super.m_8045_();
    }
}
