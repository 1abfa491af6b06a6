// Stand-in for the game's GoalSelector.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Runs goals by priority: a goal starts when it can and its flags are free (or held by a goal it may replace). */
public class GoalSelector {
    /**
     * No disabled flags here; the game's selector can bar goals by flag, as mobs do while ridden.
     */
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);

    public void m_25352_(int priority, Goal goal) { this.availableGoals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> m_148105_() { return this.availableGoals; }

    /** Plain helper (the mob's AI step): stop, start and tick goals. */
    public void tick() {
        for (WrappedGoal w : this.availableGoals) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        this.lockedFlags.values().removeIf(w -> !w.m_7620_());
        List<WrappedGoal> sorted = new ArrayList<>(this.availableGoals);
        sorted.sort((a, b) -> Integer.compare(a.priority(), b.priority()));
        for (WrappedGoal w : sorted) {
            if (w.m_7620_() || !this.flagsFree(w) || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.getFlags()) {
                WrappedGoal holder = this.lockedFlags.get(flag);
                if (holder != null) holder.m_8041_();
                this.lockedFlags.put(flag, w);
            }
            w.m_8056_();
        }
        this.lockedFlags.values().removeIf(w -> !w.m_7620_());
        for (WrappedGoal w : this.availableGoals) {
            if (w.m_7620_()) w.m_8037_();
        }
    }

    private boolean flagsFree(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getFlags()) {
            WrappedGoal holder = this.lockedFlags.get(flag);
            if (holder != null && holder.m_7620_() && !holder.canBeReplacedBy(goal)) return false;
        }
        return true;
    }
}
