// Stand-in for the game's LivingEntity.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public int f_20916_, f_20917_, f_20913_;
    public float f_20920_, f_20921_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private DamageSource lastDamageSource;
    protected int noActionTime;
    protected float forwardInput;
    protected boolean jumping;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.get(type);
        if (supplier == null) {
            supplier = new AttributeSupplier.Builder().add(Attributes.f_22276_).m_22268_(Attributes.f_22279_, 0.1)
                    .add(Attributes.f_22281_).m_22268_(Attributes.f_22277_, 16.0).m_22265_();
        }
        for (Map.Entry<Attribute, Double> e : supplier.values().entrySet()) {
            this.attributes.put(e.getKey(), new AttributeInstance(e.getKey(), e.getValue()));
        }
        this.health = this.maxHealth();
        this.f_20883_ = this.m_146908_();
        this.f_20885_ = this.m_146908_();
    }

    /**
     * Registers no synced data, unlike the game; health here is a plain field rather than synched
     * data.
     */
    @Override
    protected void m_8097_() { }

    // --- attributes and health ---
    /** Plain hook: players answer every attribute (created on first use with its default value). */
    protected boolean hasEveryAttribute() { return false; }

    public AttributeInstance m_21051_(Attribute attribute) {
        AttributeInstance inst = this.attributes.get(attribute);
        if (inst == null && attribute != null && this.hasEveryAttribute()) {
            inst = new AttributeInstance(attribute, attribute.defaultValue());
            this.attributes.put(attribute, inst);
        }
        return inst;
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance inst = this.m_21051_(attribute);
        return inst != null ? inst.m_22135_() : attribute.defaultValue();
    }

    public float m_21223_() { return this.health; }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, this.maxHealth())); }

    /** Plain helper: the max health attribute. */
    public float maxHealth() { return (float) this.m_21133_(Attributes.f_22276_); }

    public boolean m_21224_() { return this.health <= 0.0F; }

    @Override
    public boolean m_6084_() { return !this.m_213877_() && this.health > 0.0F; }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return this.equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { this.equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }

    public ItemStack m_21120_(InteractionHand hand) {
        return this.getItemBySlot(hand == InteractionHand.OFF_HAND ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21205_() { return this.m_21120_(InteractionHand.MAIN_HAND); }

    // --- rotation ---
    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    /** Turns the body toward where the entity walks or looks; returns the animation step. */
    protected float m_5632_(float yBodyRotIn, float animStep) {
        float delta = wrap(yBodyRotIn - this.f_20883_);
        this.f_20883_ += delta * 0.3F;
        float head = wrap(this.m_146908_() - this.f_20883_);
        if (Math.abs(head) > 50.0F) this.f_20883_ += head - Math.signum(head) * 50.0F;
        return animStep;
    }

    protected static float wrap(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    // --- damage and death ---
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike the game, there is no armor, invulnerability window or Forge attack and hurt
        // event; each accepted hit removes the full amount.
        if (this.m_6673_(source) || this.m_9236_().f_46443_ || this.m_21224_()) return false;
        this.noActionTime = 0;
        this.lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            this.m_6703_(attacker);
            if (attacker instanceof Player p) this.lastHurtByPlayer = p;
            double dx = attacker.m_20185_() - this.m_20185_(), dz = attacker.m_20189_() - this.m_20189_();
            this.m_147240_(0.4, dx, dz);
        }
        this.f_20916_ = 10;
        this.f_20917_ = 10;
        this.m_5834_();
        this.m_21153_(this.health - amount);
        if (this.m_21224_()) this.m_6667_(source);
        return true;
    }

    /** Posts LivingDeathEvent; unless it is cancelled the entity is removed as killed. */
    public void m_6667_(DamageSource source) {
        if (this.m_213877_() || this.dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        this.dead = true;
        this.lastDamageSource = source;
        // The game keeps a dying entity for a death animation and drops loot; this stub drops
        // nothing and removes it at once.
        this.remove(RemovalReason.KILLED);
    }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = this.f_19797_;
    }

    public LivingEntity m_21188_() { return this.lastHurtByMob; }

    /** Plain helper: the tick count when the last attacker hit. */
    public int lastHurtByMobTimestamp() { return this.lastHurtByMobTimestamp; }

    public LivingEntity m_21232_() {
        if (this.lastHurtByPlayer != null) return this.lastHurtByPlayer;
        return this.lastHurtByMob;
    }

    public DamageSource m_21225_() { return this.lastDamageSource; }

    public void m_147240_(double strength, double x, double z) {
        // Knockback resistance and the Forge knockback event are left out here, unlike the game.
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) return;
        Vec3 m = this.m_20184_();
        this.m_20334_(m.f_82479_ / 2.0 - x / len * strength, this.m_20096_() ? Math.min(0.4, m.f_82480_ / 2.0 + strength) : m.f_82480_,
                m.f_82481_ / 2.0 - z / len * strength);
    }

    @Override
    public boolean m_6094_() { return this.m_6084_(); }

    /** Pushes the other entity away (both move apart a little). */
    protected void m_7324_(Entity other) {
        double dx = other.m_20185_() - this.m_20185_(), dz = other.m_20189_() - this.m_20189_();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * 0.05 / d;
        dz = dz / d * 0.05 / d;
        Vec3 m = other.m_20184_();
        other.m_20334_(m.f_82479_ + dx, m.f_82480_, m.f_82481_ + dz);
        Vec3 n = this.m_20184_();
        this.m_20334_(n.f_82479_ - dx, n.f_82480_, n.f_82481_ - dz);
    }

    /**
     * Always false here; the game checks the block at the entity's feet.
     */
    public boolean m_6147_() { return false; }

    public int m_21216_() { return this.noActionTime; }

    public void m_21310_(int ticks) { this.noActionTime = ticks; }

    // --- moving ---
    public void m_21564_(float speed) {
        this.forwardInput = speed;
    }

    /** Plain helper: asks for a jump on the next movement step. */
    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.f_20884_ = this.f_20883_;
        this.f_20886_ = this.f_20885_;
        this.f_20920_ = this.f_20921_;
        if (this.f_20916_ > 0) this.f_20916_--;
        if (this.lastHurtByMob != null && (!this.lastHurtByMob.m_6084_() || this.f_19797_ - this.lastHurtByMobTimestamp > 100)) {
            this.lastHurtByMob = null;
        }
        this.aiStep();
        double dx = this.m_20185_() - this.f_19854_, dz = this.m_20189_() - this.f_19856_;
        float yBodyRot = this.f_20883_;
        if (dx * dx + dz * dz > 0.0025) yBodyRot = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        this.m_5632_(yBodyRot, 0.0F);
        this.f_267362_.m_267566_((float) Math.min(1.0, Math.sqrt(dx * dx + dz * dz) * 4.0), 0.4F);
    }

    /** The living step: AI (mobs), then movement with gravity, then pushing. */
    protected void aiStep() {
        this.noActionTime++;
        if (!this.m_9236_().f_46443_) this.serverAiStep();
        this.travel();
        if (this.m_6094_()) {
            for (LivingEntity other : this.m_9236_().m_45976_(LivingEntity.class, this.m_20191_())) {
                if (other != this && other.m_6094_()) this.m_7324_(other);
            }
        }
    }

    /** Plain hook: mobs run their goals and controls here. */
    protected void serverAiStep() { }

    /** Walks forward by the speed in the facing direction (or keeps drifting), then gravity and friction. */
    protected void travel() {
        Vec3 m = this.m_20184_();
        double mx = m.f_82479_, my = m.f_82480_, mz = m.f_82481_;
        // Unlike the game's travel, the speed becomes the velocity directly, with no
        // movement-speed attribute, acceleration, slipperiness or fluid handling.
        if (this.forwardInput != 0.0F) {
            double yaw = this.m_146908_() * Math.PI / 180.0;
            mx = -Math.sin(yaw) * this.forwardInput;
            mz = Math.cos(yaw) * this.forwardInput;
        }
        if (this.jumping && this.m_20096_()) my = 0.42;
        this.jumping = false;
        this.m_6478_(MoverType.SELF, new Vec3(mx, my, mz));
        double vy = this.m_20096_() && my <= 0.0 ? 0.0 : my;
        if (!this.m_20068_()) vy -= 0.08;
        vy *= 0.98;
        double friction = this.forwardInput != 0.0F ? 0.0 : (this.m_20096_() ? 0.546 : 0.91);
        mx *= friction;
        mz *= friction;
        this.m_20334_(Math.abs(mx) < 0.003 ? 0.0 : mx, vy, Math.abs(mz) < 0.003 ? 0.0 : mz);
    }

    // --- saving ---
    @Override
    protected void m_7380_(CompoundTag tag) {
        // Stored under flat "Attr:" keys with base values only, not the game's Attributes list
        // with modifiers.
        tag.m_128350_("Health", this.health);
        for (Map.Entry<Attribute, AttributeInstance> e : this.attributes.entrySet()) {
            tag.m_128347_("Attr:" + e.getKey(), e.getValue().baseValue());
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        for (Map.Entry<Attribute, AttributeInstance> e : this.attributes.entrySet()) {
            String key = "Attr:" + e.getKey();
            if (tag.m_128441_(key)) e.getValue().m_22100_(tag.m_128459_(key));
        }
        if (tag.m_128441_("Health")) this.m_21153_(tag.m_128457_("Health"));
    }
}
