// Stand-in for the game's TargetingConditions.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.combat = combat; }

    public static TargetingConditions m_148352_() { return new TargetingConditions(true); }

    /** Plain helper: conditions that also accept creative players (looking, not fighting). */
    public static TargetingConditions nonCombat() { return new TargetingConditions(false); }

    public TargetingConditions m_26883_(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_26888_(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    /** Plain helper: whether the looker (may be null) may target the target. */
    public boolean test(LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.m_6084_()) return false;
        if (this.combat && target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        if (this.selector != null && !this.selector.test(target)) return false;
        // The game's check also scales the range by the target's visibility (never below 2 blocks)
        // and needs line of sight.
        if (looker != null && this.range > 0.0 && looker.m_20280_(target) > this.range * this.range) return false;
        return true;
    }
}
