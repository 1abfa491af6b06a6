// Stand-in for the game's DamageSource.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity direct;
    private final Entity causing;
    private final Set<TagKey<DamageType>> tags;

    /** Plain constructor: a message id, the direct and causing entities and the damage-type tags it is in. */
    public DamageSource(String msgId, Entity direct, Entity causing, Set<TagKey<DamageType>> tags) {
        this.msgId = msgId;
        this.direct = direct;
        this.causing = causing;
        this.tags = tags;
    }

    /** Plain helper: a melee hit by the entity (player or mob). */
    public static DamageSource attack(Entity attacker) {
        return new DamageSource(attacker instanceof net.minecraft.world.entity.player.Player ? "player" : "mob",
                attacker, attacker, Set.of());
    }

    public Entity m_7639_() { return this.causing; }

    public String msgId() { return this.msgId; }

    /**
     * Looks in the set given at construction; the game asks the damage type's holder for its tags.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return this.tags.contains(tag); }

    @Override
    public String toString() { return "DamageSource (" + this.msgId + ")"; }
}
