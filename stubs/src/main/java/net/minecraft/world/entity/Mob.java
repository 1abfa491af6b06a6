// Stand-in for the game's Mob.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected LookControl lookControl;
    protected MoveControl f_21342_;
    protected JumpControl f_21343_;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    public final GoalSelector f_21345_;
    public final GoalSelector f_21346_;
    private LivingEntity target;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;
    private boolean persistenceRequired;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21345_ = new GoalSelector();
        this.f_21346_ = new GoalSelector();
        this.lookControl = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.bodyRotationControl = this.m_7560_();
        this.navigation = this.m_6037_(level);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    /**
     * Unlike the game, this adds attack damage and a 0.1 speed; the game's builder adds follow
     * range and knockback to the living-entity set.
     */
    public static AttributeSupplier.Builder m_21552_() {
        return new AttributeSupplier.Builder().add(Attributes.f_22276_).m_22268_(Attributes.f_22279_, 0.1)
                .add(Attributes.f_22281_).m_22268_(Attributes.f_22277_, 16.0);
    }

    protected void m_8099_() { }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public LookControl m_21563_() { return this.lookControl; }

    public MoveControl m_21566_() { return this.f_21342_; }

    public JumpControl m_21569_() { return this.f_21343_; }

    public PathNavigation m_21573_() { return this.navigation; }

    public int m_8085_() { return 40; }

    // --- target ---
    public LivingEntity getTarget() { return this.target; }

    public void m_6710_(LivingEntity target) { this.target = target; }

    /** Hits the target with the attack damage attribute. */
    public boolean doHurtTarget(Entity target) {
        // Damage only; the game also adds an enchantment bonus, knockback and fire.
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        return target.m_6469_(DamageSource.attack(this), damage);
    }

    // --- home area ---
    public void m_21446_(BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    public boolean m_21536_() { return this.restrictRadius != -1.0F; }

    public boolean m_21444_(BlockPos pos) {
        if (this.restrictRadius == -1.0F) return true;
        double dx = pos.m_123341_() - this.restrictCenter.m_123341_();
        double dy = pos.m_123342_() - this.restrictCenter.m_123342_();
        double dz = pos.m_123343_() - this.restrictCenter.m_123343_();
        return dx * dx + dy * dy + dz * dz < (double) (this.restrictRadius * this.restrictRadius);
    }

    /** Plain helper: the centre of the home area. */
    public BlockPos restrictCenter() { return this.restrictCenter; }

    /** Plain helper: the radius of the home area (-1 when unrestricted). */
    public float restrictRadius() { return this.restrictRadius; }

    // --- spawning and persistence ---
    public SpawnGroupData m_6518_(Level level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData data, CompoundTag tag) {
        // The game also adds a random follow-range bonus and may make the mob left-handed.
        return data;
    }

    public void m_21530_() { this.persistenceRequired = true; }

    public boolean m_6785_(double distanceToClosestPlayer) { return true; }

    public boolean m_8023_() { return this.persistenceRequired; }

    public void m_21409_(EquipmentSlot slot, float chance) { this.dropChances.put(slot, chance); }

    // --- interaction ---
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) { return this.m_6071_(player, hand); }

    /**
     * The game's interact handles leads and name tags before calling this; here interact only
     * forwards.
     */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // --- ticking ---
    @Override
    protected float m_5632_(float yBodyRotIn, float animStep) {
        this.bodyRotationControl.m_8121_();
        return animStep;
    }

    @Override
    protected void serverAiStep() {
        // The game also updates sensing and runs the full selector tick only every other tick.
        this.f_21346_.tick();
        this.f_21345_.tick();
        this.navigation.tick();
        this.f_21342_.m_8126_();
        this.lookControl.tick();
        this.f_21343_.tick();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only this flag is saved; the game also stores drop chances, equipment and leash.
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
