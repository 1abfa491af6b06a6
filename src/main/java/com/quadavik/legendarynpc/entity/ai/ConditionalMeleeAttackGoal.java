/*
 * Runs MeleeAttackGoal only while canFight() is true, and overrides its navigation speed. m_8056_
 * and every m_8037_ call set the NPC navigation's m_26517_ value to getChaseSpeed(), and m_8041_
 * resets it to 1.0.
 */
package com.quadavik.legendarynpc.entity.ai;

import com.quadavik.legendarynpc.entity.NpcEntity;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

/**
 * Attacks the current target while the NPC can fight, at its chase speed.
 */
public class ConditionalMeleeAttackGoal extends MeleeAttackGoal {
    private final NpcEntity npc;

    public ConditionalMeleeAttackGoal(NpcEntity npc, double speedModifier) {
        super(npc, speedModifier, true);
        this.npc = npc;
    }

    @Override
    public boolean m_8036_() {
        return this.npc.canFight() && super.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return this.npc.canFight() && super.m_8045_();
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        this.npc.m_21573_().m_26517_(this.npc.getChaseSpeed());
    }

    @Override
    public void m_8037_() {
        super.m_8037_();
        // This is reapplied after super.m_8037_() on every tick, so a changed getChaseSpeed()
        // takes effect during the chase and not only when it starts.
        this.npc.m_21573_().m_26517_(this.npc.getChaseSpeed());
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        this.npc.m_21573_().m_26517_(1.0D);
    }
}
