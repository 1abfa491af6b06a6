package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.entity.NpcEntity;

import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;

/** Wanders at random while the NPC roams and avoids water. */
public class ConditionalStrollGoal extends WaterAvoidingRandomStrollGoal {
    private final NpcEntity npc;

    public ConditionalStrollGoal(NpcEntity npc, double speedModifier) {
        super(npc, speedModifier);
        this.npc = npc;
    }

    @Override
    public boolean m_8036_() {
        // Re-read the interval every time it might start, so a changed roam interval takes effect live.
        this.m_25746_(this.npc.getRoamInterval());
        // Both flags are needed; an NPC that roams but doesn't avoid water never strolls with this
        // goal.
        return this.npc.isRoaming() && this.npc.isAvoidingWater() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        // Rechecked while running, so clearing either flag stops a stroll in progress.
        return this.npc.isRoaming() && this.npc.isAvoidingWater() && super.m_8045_();
    }
}
