// Stand-in for the game's WrappedGoal.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/**
 * Unlike the game's WrappedGoal, m_183429_ and m_7021_ are not passed on to the wrapped goal here.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** Plain helper: whether this goal may take over from the other (higher priority, and the other gives way). */
    public boolean canBeReplacedBy(WrappedGoal other) { return this.isInterruptable() && other.priority < this.priority; }

    @Override
    public boolean m_8036_() { return this.goal.m_8036_(); }

    @Override
    public boolean m_8045_() { return this.goal.m_8045_(); }

    @Override
    public boolean isInterruptable() { return this.goal.isInterruptable(); }

    @Override
    public void m_8056_() {
        if (this.isRunning) return;
        this.isRunning = true;
        this.goal.m_8056_();
    }

    @Override
    public void m_8041_() {
        if (!this.isRunning) return;
        this.isRunning = false;
        this.goal.m_8041_();
    }

    @Override
    public void m_8037_() { this.goal.m_8037_(); }

    @Override
    public EnumSet<Flag> getFlags() { return this.goal.getFlags(); }

    public boolean m_7620_() { return this.isRunning; }

    public int priority() { return this.priority; }

    public Goal m_26015_() { return this.goal; }
}
