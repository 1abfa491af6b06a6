package com.quadavik.legendarynpc.entity;

import com.quadavik.legendarynpc.config.QuestItemDefinition;
import com.quadavik.legendarynpc.config.QuestItemManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.quest.QuestItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A quest item lying in the world — a small dropped-item-like entity whose
 * texture comes from its quest item definition, or the universal
 * {@code icon.png} fallback when its quest item has no texture.
 *
 * Walking into one hands the quest item to the player through
 * QuestItems.give(). It falls, floats and slides like a dropped item, can be
 * destroyed by damage, and despawns on its own after 6000 ticks.
 */
public class QuestItemEntity extends net.minecraft.world.entity.Entity {

    // The item is identified by a quest item id; the texture is synced so
    // clients can render it.
    private static final EntityDataAccessor<String> QUEST_ITEM =
            SynchedEntityData.m_135353_(QuestItemEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> TEXTURE =
            SynchedEntityData.m_135353_(QuestItemEntity.class, EntityDataSerializers.f_135030_);
    // Dropped-item timings: an age of NEVER stops aging, a pickup delay of
    // INFINITE_PICKUP_DELAY never counts down, and it expires after LIFETIME ticks.
    private static final int LIFETIME = 6000;
    /**
     * Fits in the short that saves "Age", so an item that never ages keeps that state through a
     * save.
     */
    private static final int NEVER = Short.MIN_VALUE;
    /**
     * Equals Short.MAX_VALUE, so it also survives the short stored as "PickupDelay".
     */
    private static final int INFINITE_PICKUP_DELAY = 32767;
    // how often the texture is re-resolved from the quest item definition
    private static final int TEXTURE_REFRESH_TICKS = 100;

    /**
     * All but count are saved as shorts; values outside the short range would wrap on reload.
     */
    private int age = 0;
    private int pickupDelay = 0;
    private int health = 5;
    private int count = 1;
    /** Per-entity spawn bob offset, like the vanilla dropped item's own. */
    public final float bobOffs;

    public QuestItemEntity(EntityType<? extends QuestItemEntity> type, Level level) {
        super(type, level);
        // Random phase in [0, 2π), so items dropped together don't bob in step.
        this.bobOffs = this.f_19796_.m_188501_() * (float) Math.PI * 2.0F;
        this.m_146922_(this.f_19796_.m_188501_() * 360.0F);
    }

    @Override
    protected void m_8097_() {
        // An empty id is never picked up; pickup checks for it.
        this.f_19804_.m_135372_(QUEST_ITEM, "");
        this.f_19804_.m_135372_(TEXTURE, "");
    }

    public String getQuestItemId() { return this.f_19804_.m_135370_(QUEST_ITEM); }

    public String getTexture() { return this.f_19804_.m_135370_(TEXTURE); }

    /** Ticks this stack has existed, driving the bob (like ItemEntity.getAge()). */
    public int getAge() { return this.age; }

    /** The quest-item count this stack represents (usually 1). */
    public int getCount() { return this.count; }

    /** Sets the quest item to drop, and (re)resolves its texture. */
    public void setQuestItem(String id, int count) {
        // Null becomes "" and surrounding spaces are trimmed before the id is stored.
        this.f_19804_.m_135381_(QUEST_ITEM, id == null ? "" : id.trim());
        // Zero or negative counts become 1.
        this.count = Math.max(1, count);
        refreshTexture();
    }

    private void refreshTexture() {
        QuestItemDefinition def = QuestItemManager.get(getQuestItemId());
        // Falls back to icon.png when the id has no definition or its texture is null or blank.
        String texture = def != null && def.texture != null && !def.texture.isBlank()
                ? def.texture.trim() : "icon.png";
        // Writes only when the value differs from the stored one.
        if (!texture.equals(this.f_19804_.m_135370_(TEXTURE))) this.f_19804_.m_135381_(TEXTURE, texture);
    }

    @Override
    protected Entity.MovementEmission m_142319_() { return Entity.MovementEmission.NONE; }

    @Override
    public boolean m_6097_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // An infinite delay is never counted down, so such an item can never be picked up.
        if (this.pickupDelay > 0 && this.pickupDelay != INFINITE_PICKUP_DELAY) this.pickupDelay--;
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        Vec3 prevDelta = this.m_20184_();

        // Buoyancy and drag in water and lava, otherwise gravity.
        if (this.m_20069_() && this.m_204036_(FluidTags.f_13131_) > 0.1D) {
            Vec3 v = this.m_20184_();
            // Drag of 0.99 horizontally, plus a small lift while rising slower than 0.06, so a
            // submerged item drifts upward.
            this.m_20334_(v.f_82479_ * 0.99D, v.f_82480_ + (v.f_82480_ < 0.06D ? 0.0005D : 0.0D), v.f_82481_ * 0.99D);
        } else if (this.m_20077_() && this.m_204036_(FluidTags.f_13132_) > 0.1D) {
            Vec3 v = this.m_20184_();
            // Lava drags harder (0.95) but gives the same lift.
            this.m_20334_(v.f_82479_ * 0.95D, v.f_82480_ + (v.f_82480_ < 0.06D ? 0.0005D : 0.0D), v.f_82481_ * 0.95D);
        } else if (!this.m_20068_()) {
            // Gravity of 0.04 per tick unless gravity is turned off.
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        }

        // Only the server pushes the item out of blocks it is stuck in.
        if (this.m_9236_().f_46443_) {
            this.f_19794_ = false;
        } else {
            this.f_19794_ = !this.m_9236_().m_45756_(this, this.m_20191_().m_82406_(1.0E-7D));
            if (this.f_19794_) {
                this.m_20314_(this.m_20185_(), (this.m_20191_().f_82289_ + this.m_20191_().f_82292_) / 2.0D, this.m_20189_());
            }
        }

        // Friction: an item resting still on the ground only re-slides
        // every fourth tick.
        if (!this.m_20096_() || this.m_20184_().m_165925_() > (double) 1.0E-5F || (this.f_19797_ + this.m_19879_()) % 4 == 0) {
            this.m_6478_(MoverType.SELF, this.m_20184_());
            // Air drag 0.98; on the ground it is block friction × 0.98, e.g. 0.6 × 0.98 = 0.588 of
            // the horizontal speed kept per tick.
            float f = 0.98F;
            if (this.m_20096_()) {
                BlockPos below = this.m_20099_();
                f = this.m_9236_().m_8055_(below).getFriction(this.m_9236_(), below, this) * 0.98F;
            }
            this.m_20256_(this.m_20184_().m_82542_((double) f, 0.98D, (double) f));
            if (this.m_20096_()) {
                Vec3 v = this.m_20184_();
                // A downward speed on landing is reversed at half strength, e.g. -0.2 becomes
                // +0.1, giving a small bounce.
                if (v.f_82480_ < 0.0D) this.m_20256_(v.m_82542_(1.0D, -0.5D, 1.0D));
            }
        }

        // An item set to NEVER stays at that age and so never reaches LIFETIME.
        if (this.age != NEVER) this.age++;

        if (!this.m_9236_().f_46443_) {
            // Sync the motion to clients after a sizable change.
            if (this.m_20184_().m_82546_(prevDelta).m_82556_() > 0.01D) this.f_19812_ = true;
            // Re-reading the definition every 100 ticks lets texture changes reach items already
            // lying in the world.
            if (this.f_19797_ % TEXTURE_REFRESH_TICKS == 0) this.refreshTexture();
            // 6000 ticks is five minutes at 20 ticks per second; removal happens only on the
            // server.
            if (this.age >= LIFETIME) this.m_146870_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) return false;
        if (!this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_5834_();
            // Truncated toward zero, e.g. 5 - 4.5 = 0.5 becomes 0 and the item is removed.
            this.health = (int) ((float) this.health - amount);
            if (this.health <= 0) this.m_146870_();
            return true;
        }
        return false;
    }

    @Override
    public void m_6123_(Player player) {
        // Only the server grants items, and a removed item or one with a pickup delay still
        // running is ignored.
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.pickupDelay > 0) return;
        // Spectators pass through without collecting.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.m_5833_()) return;

        String id = getQuestItemId();
        // Items whose id has no definition stay on the ground instead of granting nothing.
        if (id.isEmpty() || QuestItemManager.get(id) == null) return;

        // Only consume and remove the entity once the grant really happened.
        int before = NpcProgress.getQuestItem(serverPlayer, id);
        QuestItems.give(serverPlayer, id, count, null, null);
        // Measured as a difference, so a partial grant counts only what was actually added.
        int added = NpcProgress.getQuestItem(serverPlayer, id) - before;
        if (added <= 0) return;            // nothing was granted -- leave it on the ground

        // E.g. a stack of 3 with 2 granted keeps 1 on the ground.
        count -= added;
        if (count > 0) {
            // Only part was taken: the rest stays on the ground.
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.2F, (this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 1.4F + 2.0F);
        } else {
            ((ServerLevel) this.m_9236_()).m_7726_().m_8445_(this, new ClientboundTakeItemEntityPacket(this.m_19879_(), serverPlayer.m_19879_(), added));
            // Removed only after the pickup animation packet has gone out.
            this.m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("QuestItem", getQuestItemId());
        tag.m_128405_("Count", this.count);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("PickupDelay", (short) this.pickupDelay);
        tag.m_128376_("Health", (short) this.health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // setQuestItem() also refreshes the texture.
        int count = tag.m_128441_("Count") ? tag.m_128451_("Count") : 1;
        // A missing "Count" defaults to 1; setQuestItem clamps any stored value below 1 up to 1.
        setQuestItem(tag.m_128461_("QuestItem"), count);
        // Missing keys keep the field defaults.
        if (tag.m_128441_("Age")) this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Health")) this.health = tag.m_128448_("Health");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
