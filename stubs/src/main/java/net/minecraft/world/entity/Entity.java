// Stand-in for the game's Entity.
package net.minecraft.world.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.item.ItemStack;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /** A fresh game numbers its entities from 1 again (the game calls this at start). */
    public static void resetIds() {
        ENTITY_COUNTER.set(0);
    }

    public enum RemovalReason {
        /**
         * Three reasons and no save flag; the game also has two unloaded reasons, which keep the
         * entity saved.
         */
        KILLED(true), DISCARDED(true), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean m_146965_() { return this.destroy; }
    }

    public enum MovementEmission { NONE, ALL }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = new Vec3(0.0, 0.0, 0.0);
    public int f_19797_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    public boolean f_19862_;
    public boolean f_19794_;
    public float f_19789_;
    public boolean f_19812_;
    private boolean onGround;
    private RemovalReason removalReason;
    /**
     * The game syncs the custom name, its visibility, invisibility, no-gravity, sprinting and
     * sneaking; here they are plain fields and never call m_7350_.
     */
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean noGravity;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean frozenFlag;
    private CompoundTag persistentData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private AABB bb;
    private float stepHeight = 0.6F;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // A null type falls back to 0.6 by 1.8 here; the game's constructor needs a type.
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.dimensions();
        this.eyeHeight = this.dimensions.height * 0.85F;
        this.f_19804_ = new SynchedEntityData(this);
        // No Forge EntityConstructing event is posted here.
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    // --- identity ---
    public int m_19879_() { return this.id; }

    public UUID m_20148_() { return this.uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return this.type; }

    public Level m_9236_() { return this.level; }

    public MinecraftServer m_20194_() { return this.level == null ? null : this.level.m_7654_(); }

    public RandomSource m_217043_() { return this.f_19796_; }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) this.persistentData = new CompoundTag();
        return this.persistentData;
    }

    public ItemStack getPickedResult(HitResult target) { return ItemStack.f_41583_; }

    /** Plain helper: the permission level of this entity's command source (players override). */
    protected int permissionLevel() { return 0; }

    public float getStepHeight() { return this.stepHeight; }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, this.m_20182_(), this.level instanceof ServerLevel sl ? sl : null,
                this.m_20194_(), this.permissionLevel(), this.m_7755_().getString());
    }

    // --- names and flags ---
    public Component m_7755_() {
        return this.customName != null ? this.customName : this.m_6095_() == null
                ? Component.m_237113_("entity") : this.m_6095_().m_20676_();
    }

    /**
     * The plain name; the game adds team formatting and a hover event.
     */
    public Component m_5446_() { return this.m_7755_(); }

    public void m_6593_(Component name) { this.customName = name; }

    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    public boolean m_20145_() { return this.invisible; }

    public boolean m_20068_() { return this.noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public boolean m_20142_() { return this.sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_6144_() { return this.shiftKeyDown; }

    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    public boolean m_146886_() { return this.frozenFlag; }

    public void m_146915_(boolean value) { this.frozenFlag = value; }

    public boolean m_5833_() { return false; }

    public boolean m_6097_() { return true; }

    public boolean m_6094_() { return false; }

    protected MovementEmission m_142319_() { return MovementEmission.ALL; }

    // --- position and rotation ---
    public double m_20185_() { return this.x; }

    public double m_20186_() { return this.y; }

    public double m_20189_() { return this.z; }

    public Vec3 m_20182_() { return new Vec3(this.x, this.y, this.z); }

    public BlockPos m_20183_() { return BlockPos.m_274561_(this.x, this.y, this.z); }

    public int m_146903_() { return (int) Math.floor(this.x); }

    public int m_146904_() { return (int) Math.floor(this.y); }

    public int m_146907_() { return (int) Math.floor(this.z); }

    public Vec3 m_20318_(float partial) {
        return new Vec3(this.f_19854_ + (this.x - this.f_19854_) * partial,
                this.f_19855_ + (this.y - this.f_19855_) * partial,
                this.f_19856_ + (this.z - this.f_19856_) * partial);
    }

    public float m_20192_() { return this.eyeHeight; }

    public Vec3 m_146892_() { return new Vec3(this.x, this.y + this.eyeHeight, this.z); }

    public Vec3 m_20299_(float partial) {
        Vec3 p = this.m_20318_(partial);
        return new Vec3(p.f_82479_, p.f_82480_ + this.eyeHeight, p.f_82481_);
    }

    public Vec3 m_20252_(float partial) {
        // Ignores partial; the game blends the previous and current rotations by it.
        float pitch = this.xRot * ((float) Math.PI / 180F);
        float yaw = -this.yRot * ((float) Math.PI / 180F);
        double h = Math.cos(yaw), i = Math.sin(yaw), j = Math.cos(pitch), k = Math.sin(pitch);
        return new Vec3(i * j, -k, h * j);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = this.makeBoundingBox();
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z;
        this.f_19790_ = x; this.f_19791_ = y; this.f_19792_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
    }

    public void m_6021_(double x, double y, double z) {
        this.m_7678_(x, y, z, this.yRot, this.xRot);
    }

    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relatives,
                             float yRot, float xRot) {
        if (relatives.contains(RelativeMovement.X)) x += this.x;
        if (relatives.contains(RelativeMovement.Y)) y += this.y;
        if (relatives.contains(RelativeMovement.Z)) z += this.z;
        if (relatives.contains(RelativeMovement.Y_ROT)) yRot += this.yRot;
        if (relatives.contains(RelativeMovement.X_ROT)) xRot += this.xRot;
        // Only swaps the level; for another level the game moves a copy of the entity there and
        // removes this one.
        if (level != null) this.level = level;
        this.m_7678_(x, y, z, yRot, xRot);
        this.m_5616_(yRot);
        return true;
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.m_6034_(x, y, z);
        this.m_146922_(yRot);
        this.m_146926_(xRot);
    }

    public float m_146908_() { return this.yRot; }

    public float m_146909_() { return this.xRot; }

    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }

    /**
     * Clamps pitch to [-90, 90]; the game's setter keeps any finite value.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90F, Math.min(90F, xRot)); }

    public void m_5616_(float yHeadRot) { }

    public Vec3 m_20184_() { return this.deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { this.m_20256_(new Vec3(x, y, z)); }

    public boolean m_20096_() { return this.onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    // --- size ---
    public EntityDimensions m_6972_(Pose pose) { return this.type == null ? this.dimensions : this.type.dimensions(); }

    public void m_6210_() {
        // Always the standing pose; the game uses the current pose and posts Forge's size event.
        this.dimensions = this.m_6972_(Pose.STANDING);
        this.eyeHeight = this.dimensions.height * 0.85F;
        this.bb = this.makeBoundingBox();
    }

    public float m_20205_() { return this.dimensions.width; }

    public float m_20206_() { return this.dimensions.height; }

    public float m_278726_() { return this.dimensions.height + 0.5F; }

    public AABB m_20191_() { return this.bb; }

    private AABB makeBoundingBox() {
        double w = (this.dimensions == null ? 0.6F : this.dimensions.width) / 2.0;
        double h = this.dimensions == null ? 1.8F : this.dimensions.height;
        return new AABB(this.x - w, this.y, this.z - w, this.x + w, this.y + h, this.z + w);
    }

    // --- distances ---
    public float m_20270_(Entity other) { return (float) Math.sqrt(this.m_20280_(other)); }

    public double m_20280_(Entity other) { return this.m_20275_(other.x, other.y, other.z); }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // --- life ---
    public boolean m_6084_() { return this.removalReason == null; }

    public boolean m_213877_() { return this.removalReason != null; }

    public RemovalReason m_146911_() { return this.removalReason; }

    public void m_146870_() { this.remove(RemovalReason.DISCARDED); }

    public void remove(RemovalReason reason) {
        if (this.removalReason != null) return;
        this.removalReason = reason;
        if (this.level != null) this.level.removeEntity(this);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) return false;
        this.m_5834_();
        return false;
    }

    /**
     * Only removal makes an entity invulnerable here; the game also checks the invulnerable flag
     * and fire immunity.
     */
    public boolean m_6673_(DamageSource source) { return this.m_213877_(); }

    protected void m_5834_() { this.f_19812_ = true; }

    public void m_6123_(Player player) { }

    /** Plain helper: a player's right click on this entity (the game's `use` verb); mobs run m_6071_. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Whether the player is sent this entity; the client level shows only entities that answer true. */
    public boolean m_6459_(ServerPlayer player) { return true; }

    public void m_7350_(EntityDataAccessor<?> key) { }

    /**
     * Fixed at false, as the next two are; the game answers from fluid state measured each tick.
     */
    public boolean m_20069_() { return false; }

    public boolean m_20077_() { return false; }

    public double m_204036_(TagKey<Fluid> fluid) { return 0.0; }

    public BlockPos m_20099_() { return BlockPos.m_274561_(this.x, this.y - 0.5000001, this.z); }

    public Packet<ClientGamePacketListener> m_5654_() { return new ClientboundAddEntityPacket(this); }

    // --- ticking and movement ---
    public void m_8119_() {
        // The game's baseTick also updates fluids, fire and portals; here only these values move
        // on.
        this.f_19854_ = this.x; this.f_19855_ = this.y; this.f_19856_ = this.z;
        this.f_19790_ = this.x; this.f_19791_ = this.y; this.f_19792_ = this.z;
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        this.f_19797_++;
    }

    /** Moves by the given offset: solid blocks stop it, steps up to the step height are climbed. */
    public void m_6478_(MoverType type, Vec3 delta) {
        double dx = delta.f_82479_, dy = delta.f_82480_, dz = delta.f_82481_;
        if (this.f_19794_ || this.level == null) {
            this.m_6034_(this.x + dx, this.y + dy, this.z + dz);
            return;
        }
        // Only the block column under the centre is checked, not the whole box as in the game's
        // collision, so a wide entity can overlap a wall.
        double nx = this.x + dx, nz = this.z + dz, ny = this.y;
        this.f_19862_ = false;
        if (dx != 0.0 || dz != 0.0) {
            double top = this.obstacleTop(nx, this.y, nz);
            if (top > this.y + 1.0E-6) {
                if (top - this.y <= this.getStepHeight() + 1.0E-4 && (this.onGround || dy <= 0.0)) {
                    ny = top;
                } else {
                    this.f_19862_ = true;
                    nx = this.x;
                    nz = this.z;
                }
            }
        }
        double ty = ny + dy;
        boolean landed = false;
        if (dy <= 0.0) {
            double floor = this.floorTop(nx, nz, ny, ty);
            if (!Double.isNaN(floor)) {
                ty = floor;
                landed = true;
            }
        }
        if (landed) {
            // The fall distance is cleared with no damage; the game first passes it to the
            // landed-on block's fallOn.
            this.f_19789_ = 0.0F;
            if (this.deltaMovement.f_82480_ < 0.0) this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, 0.0, this.deltaMovement.f_82481_);
        } else if (dy < 0.0) {
            this.f_19789_ -= (float) dy;
        }
        this.onGround = landed;
        this.m_6034_(nx, ty, nz);
    }

    /** Pushes the entity out of a block it is stuck in: up onto the block's top. */
    protected void m_20314_(double x, double y, double z) {
        // The game picks the nearest open side and pushes the motion that way instead of lifting
        // the entity.
        double top = this.blockTop((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        if (!Double.isNaN(top) && top > this.y) {
            this.m_6034_(this.x, top, this.z);
            this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, Math.max(0.0, this.deltaMovement.f_82480_), this.deltaMovement.f_82481_);
        }
    }

    /** The top of the solid block at the position, or NaN for air and blocks without collision. */
    private double blockTop(int bx, int by, int bz) {
        BlockPos p = new BlockPos(bx, by, bz);
        BlockState state = this.level.m_8055_(p);
        if (state == null || state.m_60795_()) return Double.NaN;
        VoxelShape shape = state.m_60812_(this.level, p);
        if (shape == null || shape.m_83281_()) return Double.NaN;
        return by + shape.m_83297_(Direction.Axis.Y);
    }

    /** The highest block top above y among the blocks the body would overlap in the column, or -infinity. */
    private double obstacleTop(double x, double y, double z) {
        double best = Double.NEGATIVE_INFINITY;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int by = (int) Math.floor(y); by < y + Math.max(this.m_20206_(), 0.1); by++) {
            double top = this.blockTop(bx, by, bz);
            if (!Double.isNaN(top) && top > y + 1.0E-6) best = Math.max(best, top);
        }
        return best;
    }

    /** The highest block top between toY and fromY in the column (what a fall lands on), or NaN. */
    private double floorTop(double x, double z, double fromY, double toY) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int by = (int) Math.floor(fromY - 1.0E-6); by >= (int) Math.floor(toY); by--) {
            double top = this.blockTop(bx, by, bz);
            if (!Double.isNaN(top) && top <= fromY + 1.0E-6 && top >= toY - 1.0E-9) return top;
        }
        return Double.NaN;
    }

    // --- saving ---
    public boolean m_20086_(CompoundTag tag) {
        if (this.m_213877_() || this.type == null) return false;
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this.type);
        if (key == null) return false;
        tag.m_128359_("id", key.toString());
        this.m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        // Flat keys here; the game writes Pos, Motion and Rotation lists and the name as JSON, so
        // the saves are not interchangeable.
        tag.m_128347_("PosX", this.x);
        tag.m_128347_("PosY", this.y);
        tag.m_128347_("PosZ", this.z);
        tag.m_128347_("MotionX", this.deltaMovement.f_82479_);
        tag.m_128347_("MotionY", this.deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", this.deltaMovement.f_82481_);
        tag.m_128350_("Yaw", this.yRot);
        tag.m_128350_("Pitch", this.xRot);
        tag.m_128350_("FallDistance", this.f_19789_);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128362_("UUID", this.uuid);
        if (this.customName != null) tag.m_128359_("CustomName", this.customName.getString());
        if (this.customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (this.noGravity) tag.m_128379_("NoGravity", true);
        if (this.invisible) tag.m_128379_("Invisible", true);
        if (this.persistentData != null) tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        this.m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("PosX")) {
            double px = tag.m_128459_("PosX"), py = tag.m_128459_("PosY"), pz = tag.m_128459_("PosZ");
            this.m_7678_(px, py, pz, tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        } else if (tag.m_128441_("Yaw")) {
            this.m_146922_(tag.m_128457_("Yaw"));
            this.m_146926_(tag.m_128457_("Pitch"));
        }
        // The game zeroes a motion component over 10 in size and throws on a non-finite position;
        // here values are taken as they are.
        if (tag.m_128441_("MotionX")) this.m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        if (tag.m_128441_("FallDistance")) this.f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("OnGround")) this.onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("CustomNameVisible")) this.customNameVisible = tag.m_128471_("CustomNameVisible");
        if (tag.m_128441_("NoGravity")) this.noGravity = tag.m_128471_("NoGravity");
        if (tag.m_128441_("Invisible")) this.invisible = tag.m_128471_("Invisible");
        if (tag.m_128441_("ForgeData")) this.persistentData = tag.m_128469_("ForgeData");
        this.m_7378_(tag);
    }
}
