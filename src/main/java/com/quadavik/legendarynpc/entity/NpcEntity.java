package com.quadavik.legendarynpc.entity;

import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.data.NpcProgress;
import com.quadavik.legendarynpc.dialog.DialogContext;
import com.quadavik.legendarynpc.dialog.DialogManager;
import com.quadavik.legendarynpc.dialog.DialogSession;
import com.quadavik.legendarynpc.dialog.TriggerRunner;
import com.quadavik.legendarynpc.dialog.action.Actions;
import com.quadavik.legendarynpc.dialog.conditions.Conditions;
import com.quadavik.legendarynpc.entity.ai.ConditionalFollowPlayerGoal;
import com.quadavik.legendarynpc.entity.ai.ConditionalLookAtGoal;
import com.quadavik.legendarynpc.entity.ai.ConditionalMeleeAttackGoal;
import com.quadavik.legendarynpc.entity.ai.ConditionalStrollGoal;
import com.quadavik.legendarynpc.entity.ai.ConditionalTargetPlayerGoal;
import com.quadavik.legendarynpc.entity.ai.NpcPathNavigation;
import com.quadavik.legendarynpc.entity.ai.RoutineGoal;
import com.quadavik.legendarynpc.item.NpcCreatorItem;
import com.quadavik.legendarynpc.item.NpcMovingToolItem;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenNpcEditorPacket;
import com.quadavik.legendarynpc.registry.ModItems;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreakDoorGoal;
import net.minecraft.world.entity.ai.goal.FleeSunGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class NpcEntity extends PathfinderMob {

    // Pick block on an NPC yields the creator tool.
    @Override
    public ItemStack getPickedResult(HitResult target) {
        return new ItemStack(ModItems.NPC_CREATOR_TOOL.get());
    }

    private static final EntityDataAccessor<String> DEFINITION_ID =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> NAME_HIDDEN =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> TITLE_HIDDEN =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Float> HITBOX_WIDTH =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> HITBOX_HEIGHT =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> LOCK_BODY =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> MAX_HEAD_YAW =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135028_);

    private float hitboxWidth = 0.6f;
    private float hitboxHeight = 1.95f;

    private boolean panicOnHurt = false;
    private boolean retaliate = false;
    private boolean avoidSun = false;
    private boolean swim = true;
    private boolean avoidWater = true;
    private boolean openDoors = false;
    private boolean breakDoors = false;
    private boolean lookAround = false;
    private double avoidDistance = 8.0;
    private double chaseSpeed = 1.2;
    private boolean climbLadders = true;
    private float stepHeight = 0.6f;
    private int roamInterval = 120;

    // Conditions for hiding this NPC from specific players, evaluated
    // against the checking player.
    private List<Map<String, Object>> hiddenIf = List.of();

    // Per-player hidden decisions, cached for HIDDEN_CACHE_TICKS so the
    // conditions are not re-evaluated on every visibility check.
    private final Map<UUID, Boolean> hiddenCache = new HashMap<>();
    private final Map<UUID, Long> hiddenCacheTime = new HashMap<>();
    private static final long HIDDEN_CACHE_TICKS = 40L;
    // Entity ids to avoid, parsed from the definition; empty means none.
    private final Set<String> avoidEntities = new HashSet<>();
    private final Set<String> attackTargets = new HashSet<>();

    private static final EntityDataAccessor<String> TITLE =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135030_);

    // Synced animation name and controller.
    private static final EntityDataAccessor<String> ANIMATION =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> ANIMATION_CONTROLLER =
            SynchedEntityData.m_135353_(NpcEntity.class, EntityDataSerializers.f_135030_);

    private boolean vulnerable = false;
    private boolean movable = false;
    private boolean roam = false;
    private boolean follow = false;
    private boolean hostile = false;
    private int followRadius = 10;
    private double yOffset = 0.0;

    // Set once the definition has been applied to this instance (not synced).
    private boolean definitionApplied = false;
    private boolean gravity = true;
    private boolean sunk = false;
    private boolean looksAtPlayer = false;
    private boolean untargetable = false;
    // UUIDs of players currently inside the proximity radius.
    private final Set<UUID> proximityInside = new HashSet<>();
    // Per-player game time of the last proximity fire.
    private final Map<UUID, Long> proximityLastFire = new HashMap<>();

    // While posing, navigation stops and routines pause.
    private boolean posing = false;

    // Center of the roam area; saved relative to the NPC's position.
    private BlockPos roamAnchor;
    // When set, the next server tick moves a roaming NPC back onto its
    // loaded roam anchor.
    private boolean returnToAnchorOnLoad = false;

    // Cached definition lookup, refreshed when the registry version changes.
    private NpcDefinition cachedDefinition;
    private int cachedDefinitionVersion = -1;

    // Drives the animation sound events: counts ticks and resets when the
    // active animation changes, so periods phase-lock to animation starts.
    private int animSoundTick = 0;
    private String lastAnimForSound = "";

    public NpcEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Custom jump control that skips jumps a step can clear, and a move
        // control that stops exactly on its current waypoint.
        this.f_21343_ = new StepOverJumpControl(this);
        this.f_21342_ = new NpcMoveControl(this);
    }

    /**
     * Move control that stops on its current waypoint: once within 0.05 blocks
     * horizontally it switches to {@link Operation#WAIT}, and jumps when the
     * waypoint is higher than the step height.
     */
    private static final class NpcMoveControl extends MoveControl {
        private static final double ON_TOP_DIST_SQR = 0.0025000000000000005;

        NpcMoveControl(NpcEntity npc) {
            super(npc);
        }

        @Override
        public void m_8126_() {
            if (f_24981_ == Operation.MOVE_TO) {
                double dx = f_24975_ - f_24974_.m_20185_();
                double dz = f_24977_ - f_24974_.m_20189_();
                // ON_TOP_DIST_SQR is 0.05 squared (0.0025) and is compared with the squared
                // horizontal gap, so no square root is taken.
                if (dx * dx + dz * dz < ON_TOP_DIST_SQR) {
                    f_24981_ = Operation.WAIT;
                    f_24974_.m_21564_(0.0F);
                    // Jump when the waypoint is above step height.
                    double dy = f_24976_ - f_24974_.m_20186_();
                    // getStepHeight returns the configured step_height, so raising that value
                    // makes this jump rarer.
                    if (dy > f_24974_.getStepHeight() && f_24974_.m_20096_()) {
                        f_24974_.m_21569_().m_24901_();
                    }
                    // Returning here skips the superclass step for this tick once the waypoint is
                    // reached.
                    return;
                }
            }
            super.m_8126_();
        }
    }

    /**
     * Jump control that skips the jump when there is no horizontal collision
     * and the top of the block at the NPC's feet is within step height.
     */
    private static final class StepOverJumpControl extends JumpControl {
        private final NpcEntity npc;

        StepOverJumpControl(NpcEntity npc) {
            super(npc);
            this.npc = npc;
        }

        @Override
        public void m_24901_() {
            if (clearedByStepping()) {
                return;
            }
            super.m_24901_();
        }

        private boolean clearedByStepping() {
            if (npc.f_19862_) {
                return false;
            }
            BlockPos pos = npc.m_20183_();
            BlockState state = npc.m_9236_().m_8055_(pos);
            VoxelShape shape = state.m_60812_(npc.m_9236_(), pos);
            // An empty shape has no top to compare against, so the jump is kept.
            if (shape.m_83281_()) {
                return false;
            }
            double top = shape.m_83297_(Direction.Axis.Y) + pos.m_123342_();
            // The 1.0E-4 slack absorbs float rounding. With step height 0.6, a shape top 0.5 above
            // the NPC's y skips the jump, and one 1.0 above does not.
            return top - npc.m_20186_() <= (double) npc.getStepHeight() + 1.0E-4;
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The attribute that roam_speed sets starts at 0. The NPC stays still until a definition
        // or a live edit gives it a speed.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22281_, 2.0);
    }

    // Navigation that can also build routine paths.
    protected PathNavigation m_6037_(Level level) {
        return new NpcPathNavigation(this, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DEFINITION_ID, "");
        this.f_19804_.m_135372_(TITLE, "");
        this.f_19804_.m_135372_(NAME_HIDDEN, false);
        this.f_19804_.m_135372_(TITLE_HIDDEN, false);
        this.f_19804_.m_135372_(LOCK_BODY, false);
        this.f_19804_.m_135372_(MAX_HEAD_YAW, 80);
        // The hitbox defaults match the field defaults, so the size is the same before and after
        // the first sync.
        this.f_19804_.m_135372_(HITBOX_WIDTH, 0.6F);
        this.f_19804_.m_135372_(HITBOX_HEIGHT, 1.95F);
        this.f_19804_.m_135372_(ANIMATION, "idle");
        this.f_19804_.m_135372_(ANIMATION_CONTROLLER, "controller");
    }

    protected void m_8099_() {
        // Floating in fluids only when swimming is enabled.
        this.f_21345_.m_25352_(0, new FloatGoal(this) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.swim && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(1, new PanicGoal(this, 1.5) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.panicOnHurt && super.m_8036_();
            }
        });
        // The predicate accepts every value, so breakDoors alone gates door breaking.
        this.f_21345_.m_25352_(1, new BreakDoorGoal(this, d -> true) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.breakDoors && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.breakDoors && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(2, new OpenDoorGoal(this, true) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.openDoors && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.openDoors && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(2, new FleeSunGoal(this, 1.2) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.avoidSun && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.avoidSun && super.m_8045_();
            }
        });
        // 16.0 is the range handed to the goal; shouldAvoid also requires the entity to be within
        // avoidDistance.
        this.f_21345_.m_25352_(2, new AvoidEntityGoal<LivingEntity>(
                this, LivingEntity.class, 16.0F, 1.0, 1.3, this::shouldAvoid) {
            @Override
            public boolean m_8036_() {
                return !NpcEntity.this.avoidEntities.isEmpty() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !NpcEntity.this.avoidEntities.isEmpty() && super.m_8045_();
            }
        });
        this.f_21345_.m_25352_(3, new ConditionalMeleeAttackGoal(this, 1.2));
        this.f_21345_.m_25352_(5, new ConditionalFollowPlayerGoal(this, 1.1));
        // Day-time routine.
        this.f_21345_.m_25352_(6, new RoutineGoal(this));
        this.f_21345_.m_25352_(6, new ConditionalStrollGoal(this, 1.0));
        // Applies the configured roam interval before each start check; only
        // used when the NPC does not avoid water.
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 1.0) {
            @Override
            public boolean m_8036_() {
                this.m_25746_(NpcEntity.this.roamInterval);
                return NpcEntity.this.isRoaming() && !NpcEntity.this.avoidWater
                        && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.isRoaming() && !NpcEntity.this.avoidWater
                        && super.m_8045_();
            }
        });

        this.f_21346_.m_25352_(1, new ConditionalTargetPlayerGoal(this));
        this.f_21346_.m_25352_(2, new HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.retaliate && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.retaliate && super.m_8045_();
            }
        });
        // Both the constructor predicate and the rebuilt conditions use shouldAttack, so only
        // listed types are ever picked.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<LivingEntity>(
                this, LivingEntity.class, 10, true, false, this::shouldAttack) {
            // The vanilla goal snapshots its targeting conditions, so rebuild
            // them whenever the follow radius changes on the NPC.
            private int lastRadius = -1;

            @Override
            public boolean m_8036_() {
                if (NpcEntity.this.followRadius != this.lastRadius) {
                    this.lastRadius = NpcEntity.this.followRadius;
                    this.f_26051_ = TargetingConditions.m_148352_()
                            .m_26883_(NpcEntity.this.followRadius)
                            .m_26888_(NpcEntity.this::shouldAttack);
                }
                return !NpcEntity.this.attackTargets.isEmpty() && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !NpcEntity.this.attackTargets.isEmpty() && super.m_8045_();
            }
        });

        this.f_21345_.m_25352_(7, new ConditionalLookAtGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(8, new ConditionalLookAtGoal(this, LivingEntity.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this) {
            @Override
            public boolean m_8036_() {
                return NpcEntity.this.lookAround && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return NpcEntity.this.lookAround && super.m_8045_();
            }
        });
    }

    // Parses a comma-separated entity id list; ids without a namespace get
    // "minecraft:".
    private static Set<String> parseEntityIds(String raw) {
        Set<String> out = new HashSet<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        // Example: " Zombie, ,modid:thing,zombie" gives {minecraft:zombie, modid:thing}. Blank
        // parts are skipped and duplicates collapse in the set.
        for (String part : raw.split(",")) {
            String id = part.trim().toLowerCase(java.util.Locale.ROOT);
            if (id.isEmpty()) {
                continue;
            }
            if (!id.contains(":")) {
                id = "minecraft:" + id;
            }
            out.add(id);
        }
        return out;
    }

    private static String entityId(LivingEntity e) {
        net.minecraft.resources.ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // An unregistered type gives an empty string. That never matches a parsed id, because
        // parsed ids always contain a colon.
        return key == null ? "" : key.toString();
    }

    /** True when the NPC avoids water. */
    public boolean isAvoidingWater() { return avoidWater; }

    /** True for listed entity types within the avoid distance. */
    public boolean shouldAvoid(LivingEntity other) {
        if (other == this || avoidEntities.isEmpty()) {
            return false;
        }
        if (!avoidEntities.contains(entityId(other))) {
            return false;
        }
        return this.m_20280_(other) <= avoidDistance * avoidDistance;
    }

    /** True for listed entity types. */
    public boolean shouldAttack(LivingEntity other) {
        if (other == this || attackTargets.isEmpty()) {
            return false;
        }
        return attackTargets.contains(entityId(other));
    }

    /** Quotes a value for a debug line; empty values show as "<empty>". */
    private static String quoted(String value) {
        return value == null || value.isEmpty() ? "<empty>" : "\"" + value + "\"";
    }

    public String getDefinitionId() {
        return this.f_19804_.m_135370_(DEFINITION_ID);
    }

    public void setDefinitionId(String id) {
        this.f_19804_.m_135381_(DEFINITION_ID, id);
        // Force a fresh registry lookup on the next definition() call.
        this.cachedDefinition = null;
        this.cachedDefinitionVersion = -1;
    }

    /** The NPC's definition, memoized; refreshed when the registry reloads. */
    public NpcDefinition definition() {
        int version = NpcDefinitionManager.version();
        // An unknown id keeps cachedDefinition null, so every call repeats the lookup until a
        // definition exists.
        if (this.cachedDefinition == null || this.cachedDefinitionVersion != version) {
            this.cachedDefinition = NpcDefinitionManager.get(this.getDefinitionId());
            this.cachedDefinitionVersion = version;
            // Resolve the routine flag once per definition load.
            this.routineDefined = computeHasRoutine(this.cachedDefinition);
            this.activeRoutineTick = -1L; // a reload changes which routine is active
        }
        return this.cachedDefinition;
    }

    /** True when at least one routine has points. */
    private static boolean computeHasRoutine(NpcDefinition def) {
        if (def == null || def.routines == null) return false;
        for (NpcDefinition.Routine r : def.routines) {
            if (r != null && r.points != null && !r.points.isEmpty()) return true;
        }
        return false;
    }

    public boolean looksAtPlayer() { return this.looksAtPlayer; }

    public boolean isMovable() { return this.movable; }

    public double getYOffset() { return this.yOffset; }

    // Set around the NPC's own position changes so they do not re-anchor the
    // roam area.
    private boolean internalMove = false;

    // --- Day-time routines ---------------------------------------------------
    // The active routine is computed from the definition and the day time.
    private boolean routineEnabled = true;
    // Forced routine name set through the routine live setter. Empty = automatic
    // (day-time schedule).
    private String routineOverride = "";
    // Memoized "definition has any non-empty routine", resolved per definition
    // in definition(); lets the common case (no routines) short-circuit.
    private boolean routineDefined = false;
    // Cache of the currently active routine (null = none), keyed by game time
    // so it is recomputed at most once per tick.
    private NpcDefinition.Routine activeRoutineCache = null;
    private long activeRoutineTick = -1L;
    // progress
    private int routineIndex = 0;
    private int routineDir = 1;
    private boolean routineArrived = false;
    private boolean routineFinished = false;
    private String routineName = "";
    private int routineGen = 0;
    private float routineYaw = Float.NaN;
    private long routineWaitUntil = 0L;
    private int routineWaitLeft = 0;

    /** The routine active right now, or null. A forced routine wins over the
     *  day-time schedule. Memoized per game tick. */
    public NpcDefinition.Routine activeRoutine() {
        // This is not a pure read. Through syncRoutineName, a change of routine resets the cursor,
        // the wait and the generation, so isRoaming, debugLines and routineCanRun can each cause
        // that reset.
        if (!this.routineEnabled) return null;
        NpcDefinition def = this.definition();
        if (!this.routineDefined || def == null) return null;
        long now = this.m_9236_().m_46467_();
        // A tick of -1 never equals a real game time; that is how the setters force a recompute
        // within the same tick.
        if (now == this.activeRoutineTick) return this.activeRoutineCache;
        this.activeRoutineTick = now;
        this.activeRoutineCache = null;
        // A forced routine (runtime override) bypasses the day-time schedule.
        if (!this.routineOverride.isEmpty()) {
            for (NpcDefinition.Routine r : def.routines) {
                if (r != null && this.routineOverride.equals(r.name)
                        && r.points != null && !r.points.isEmpty()) {
                    this.syncRoutineName(r);
                    // Assigns and returns in one step, so the forced routine stays cached for the
                    // rest of this tick.
                    return this.activeRoutineCache = r;
                }
            }
            // A routine whose point list is empty counts as unknown here. The null result stays
            // cached for this tick.
            return null; // an unknown name forces no routine
        }
        long dayTime = this.m_9236_().m_46468_();
        for (NpcDefinition.Routine r : def.routines) {
            // Routines are checked in definition order, and the first one active at this day time
            // wins.
            if (r != null && r.activeAt(dayTime)) {
                this.syncRoutineName(r);
                this.activeRoutineCache = r;
                break;
            }
        }
        return this.activeRoutineCache;
    }

    /** Live-mode setter for the "routine" property: "auto" (or empty) clears
     *  the override back to the day-time schedule; any other value forces the
     *  named routine regardless of time. Returns true when it handled it. */
    public boolean setLiveProperty(String property, String value) {
        if (!property.equals("routine")) return false;
        String v = value == null ? "" : value.trim();
        // Any letter case of auto clears the override. Any other text, including an unknown name,
        // is kept, and activeRoutine then returns null.
        this.routineOverride = v.equalsIgnoreCase("auto") ? "" : v;
        // An explicit routine choice re-enables routines.
        this.routineEnabled = true;
        this.routineFinished = false;
        this.routineArrived = false;
        this.activeRoutineTick = -1L; // recompute now, not after the cache tick
        this.clearRoutineWait();
        this.routineGen++;
        // Start a forced routine from its first point, in order.
        if (!this.routineOverride.isEmpty()) {
            // Clearing routineName makes the next activeRoutine call treat the forced routine as a
            // change, which resets its cursor without touching the animation. The automatic path
            // keeps routineName, so a scheduled routine that is already tracked keeps its cursor.
            this.routineName = "";
            this.routineIndex = 0;
            this.routineDir = 1;
        }
        return true;
    }

    /** The forced routine name, or empty when automatic. */
    public String getRoutineOverride() { return this.routineOverride; }

    /** When the active routine changes, reset the walk cursor to point 1 and
     *  snap the NPC back to its default animation. */
    private void syncRoutineName(NpcDefinition.Routine r) {
        String name = r.name == null ? "" : r.name;
        if (name.equals(this.routineName)) return;
        // Empty also follows a forced switch, because that path clears routineName. In neither
        // case is the animation reset.
        boolean first = this.routineName.isEmpty(); // first routine tracked, not a change
        this.routineName = name;
        this.routineIndex = 0;
        this.routineDir = 1;
        this.routineArrived = false;
        this.routineFinished = false;
        this.clearRoutineWait();
        this.routineGen++;
        if (!first) this.resetAnimationToDefault();
    }

    /** Bumped whenever the routine cursor is reset, so progress for an
     *  abandoned point is not mistaken for a new arrival. */
    public int getRoutineGen() { return this.routineGen; }

    /** True once a "once"-mode routine has reached its last point. */
    public boolean isRoutineFinished() { return this.routineFinished; }

    /** Faces an explicit world yaw while set. */
    public void setRoutineYaw(float yaw) { this.routineYaw = yaw; }

    /** Stops forcing a yaw; the NPC resumes regular head/body tracking. */
    public void clearRoutineYaw() { this.routineYaw = Float.NaN; }

    /** Game time to resume movement, or 0 when not waiting. */
    public long getRoutineWaitUntil() { return this.routineWaitUntil; }

    public void setRoutineWaitUntil(long gameTime) {
        this.routineWaitUntil = gameTime;
        // Setting a wake time discards any saved remainder, so the two never apply together.
        this.routineWaitLeft = 0;
    }

    /** Converts the pending wake-up time into remaining ticks, measured from
     *  the given time. */
    public void pauseRoutineWait(long now) {
        // There is nothing to pause when not waiting, and an existing remainder is left as it is.
        if (this.routineWaitUntil <= 0L) {
            return;
        }
        // The result is at least 1, so a wait that is due right now stays pending, since 0 means
        // none. Example: a wake time of 1200 at now 1150 gives 50 ticks; at now 1200 or later it
        // gives 1.
        this.routineWaitLeft = (int) Math.max(1L, this.routineWaitUntil - now);
        this.routineWaitUntil = 0L;
    }

    /** Returns and clears the saved remaining wait. */
    public int takeRoutineWaitLeft() {
        int left = this.routineWaitLeft;
        this.routineWaitLeft = 0;
        return left;
    }

    public void clearRoutineWait() {
        this.routineWaitUntil = 0L;
        this.routineWaitLeft = 0;
    }

    /**
     * Computes a path to a routine waypoint. The search range is the follow
     * range or the distance plus 16 blocks, whichever is larger, capped at 64.
     */
    public Path routinePathTo(BlockPos target) {
        if (this.m_21573_() instanceof NpcPathNavigation nav) {
            double dist = Math.sqrt(target.m_203193_(this.m_20182_()));
            // Example: a follow range of 16 and a target 40 blocks away give max(16, 56) = 56. A
            // target 60 away gives 76, which is capped at 64.
            float range = (float) Math.min(64.0, Math.max(this.m_21133_(Attributes.f_22277_), dist + 16.0));
            return nav.createRoutinePath(target, range);
        }
        return this.m_21573_().m_7864_(target, 0);
    }

    /** Restores the definition's default animation and controller. */
    public void resetAnimationToDefault() {
        NpcDefinition def = this.definition();
        if (def == null || def.appearance == null) return;
        // The fallbacks match the data defaults set in m_8097_.
        String anim = (def.appearance.animation != null && !def.appearance.animation.isEmpty())
                ? def.appearance.animation : "idle";
        String controller = (def.appearance.animationController != null
                && !def.appearance.animationController.isEmpty())
                ? def.appearance.animationController : "controller";
        this.setAnimation(anim, controller);
    }

    /** True when the definition declares at least one non-empty routine, cached
     *  once per definition load. */
    public boolean hasRoutine() {
        // Called for its side effect: definition() refreshes routineDefined when the registry
        // version changed.
        this.definition();
        return this.routineDefined;
    }

    /** True when the routine should drive movement now: one is active and not
     *  finished, and the NPC is neither posing nor in a dialog. */
    public boolean routineCanRun() {
        if (this.posing) return false;
        // Dialog state is checked by entity id, so any open session with this NPC pauses the
        // routine.
        if (DialogSession.isNpcInDialog(this.m_19879_())) return false;
        return this.activeRoutine() != null && !this.routineFinished;
    }

    public int getRoutineIndex() { return this.routineIndex; }

    /** Jumps the walk cycle to a point and restarts it from there. */
    public void setRoutineIndex(int index) {
        // Only the lower bound is clamped, so an index past the last point is kept. For such an
        // index routinePreviewPath returns null, and advanceRoutine brings it back into range or
        // finishes.
        this.routineIndex = Math.max(0, index);
        this.routineArrived = false;
        this.routineFinished = false;
        this.clearRoutineWait();
        this.routineGen++;
    }

    public boolean isRoutineArrived() { return this.routineArrived; }

    public void setRoutineArrived(boolean b) { this.routineArrived = b; }

    public boolean isRoutineEnabled() { return this.routineEnabled; }

    /** The name of the currently tracked routine (empty when none is active). */
    public String getRoutineName() { return this.routineName; }

    /** Pick the next point index for the routine's loop mode and update arrival
     *  state. once  - plays forward, then finishes and holds the last point.
     *  cycle - wraps back to the first point.
     *  pingpong - reverses direction at either end. */
    public void advanceRoutine(NpcDefinition.Routine routine) {
        int size = routine.points.size();
        this.routineArrived = false;
        // A single point has nothing to walk to; "once" still finishes.
        if (size <= 1) {
            if (routine.loopMode().equals("once")) {
                this.routineFinished = true;
            }
            return;
        }
        switch (routine.loopMode()) {
            case "once" -> {
                // An index already past the end also finishes here rather than wrapping.
                if (this.routineIndex + 1 >= size) {
                    this.routineFinished = true; // hold the final point
                } else {
                    this.routineIndex++;
                }
            }
            case "pingpong" -> {
                // Example with 3 points: going forward from index 2 gives next 3, so the direction
                // flips and next becomes 1. Going back from index 0 gives next -1, so the
                // direction flips and next becomes 1. With 2 points the walk alternates between 0
                // and 1.
                int next = this.routineIndex + this.routineDir;
                if (next >= size) {
                    this.routineDir = -1;
                    next = size - 2;
                } else if (next < 0) {
                    this.routineDir = 1;
                    next = 1;
                }
                this.routineIndex = Math.max(0, Math.min(size - 1, next));
            }
            // This also folds an out-of-range index back into the list: index 7 with 3 points
            // gives 2.
            default -> this.routineIndex = (this.routineIndex + 1) % size; // "cycle"
        }
    }

    /** Moves the NPC directly onto a routine point without re-anchoring. */
    public void routineTeleport(double x, double y, double z) {
        // The try/finally keeps internalMove from staying true if the move throws. If it stayed
        // true, later external moves would stop re-anchoring.
        this.internalMove = true;
        try {
            this.m_21573_().m_26573_();
            this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
            this.m_20256_(Vec3.f_82478_);
        } finally {
            this.internalMove = false;
        }
    }

    /**
     * The route the NPC will walk to its current routine point, for on-screen
     * visualization. While the NPC is walking this is its live navigation path;
     * once it has arrived it returns null.
     */
    public Path routinePreviewPath() {
        NpcDefinition.Routine routine = activeRoutine();
        if (routine == null || this.routineIndex < 0 || this.routineIndex >= routine.points.size()) return null;
        if (this.routineArrived) return null; // paused at the point: no remaining route to show
        Path current = this.m_21573_().m_26570_();
        if (current != null && !current.m_77392_()) return current;
        NpcDefinition.RoutinePoint p = routine.points.get(this.routineIndex);
        return this.routinePathTo(BlockPos.m_274561_(p.x, p.y, p.z));
    }

    // Per time trigger, the day-time occurrence of the last fire - persisted so
    // reloads do not re-fire old occurrences.
    private long[] timeLastFire = new long[0];

    /** Fires due on_time triggers. An occurrence is due when it is newer than
     *  the last fire for that trigger. Due triggers run in occurrence order,
     *  and a removed NPC stops the sequence. */
    private void tickTimeTriggers(NpcDefinition def) {
        java.util.List<NpcDefinition.TimeTrigger> triggers = def.triggers.onTime;
        if (triggers == null || triggers.isEmpty()) return;
        // Entries match triggers by list position. Resizing keeps the first min(old, new) values
        // and fills new slots with -1, so reordering triggers in the definition shifts their fire
        // history onto other triggers.
        if (this.timeLastFire.length != triggers.size()) {
            long[] resized = new long[triggers.size()];
            java.util.Arrays.fill(resized, -1L);
            System.arraycopy(this.timeLastFire, 0, resized, 0,
                    Math.min(this.timeLastFire.length, resized.length));
            this.timeLastFire = resized;
        }
        long now = this.m_9236_().m_46468_();
        java.util.List<Integer> due = new java.util.ArrayList<>();
        long[] occ = new long[triggers.size()];
        for (int i = 0; i < triggers.size(); i++) {
            long at = triggers.get(i).tick();
            // floorDiv rounds toward negative infinity, so occ is the latest occurrence at or
            // before now. Example: at 6000 and now 30500 give cycles 1 and occ 30000. Now 1000
            // gives cycles -1 and occ -18000, which is not newer than a last fire of -1, so
            // nothing is due before the first occurrence.
            long cycles = Math.floorDiv(now - at, 24000L);
            occ[i] = at + cycles * 24000L;
            // A last fire beyond now means the clock was rewound: reset it.
            if (this.timeLastFire[i] > now) {
                this.timeLastFire[i] = -1L;
            }
            // A fresh -1 entry makes the most recent past occurrence due at once. A trigger at
            // 6000 checked first at day time 10000 therefore fires on that first check, even
            // though its time passed earlier.
            if (occ[i] > this.timeLastFire[i]) {
                due.add(i);
            }
        }
        if (due.isEmpty()) return;
        // When several triggers became due between checks, this runs the one whose time passed
        // first before the later ones, for example after the clock jumps forward.
        due.sort(java.util.Comparator.comparingLong(i -> occ[i]));
        for (int i : due) {
            // The occurrence is recorded before the actions run. A trigger without actions still
            // consumes it, and a run that removes the NPC leaves nothing due for the next check.
            this.timeLastFire[i] = occ[i];
            NpcDefinition.TimeTrigger t = triggers.get(i);
            if (t.actions == null || t.actions.isEmpty()) continue;
            TriggerRunner.run(t.actions, null, this.getDefinitionId(), this);
            if (this.m_213877_()) return;
        }
    }

    // External position changes re-anchor the roam area.
    @Override
    public void m_6021_(double x, double y, double z) {
        super.m_6021_(x, y, z);
        // Only server-side moves made outside internalMove re-anchor. applyYOffset and
        // routineTeleport set internalMove, so their moves keep the anchor.
        if (!this.internalMove && !this.m_9236_().f_46443_) {
            this.reanchorRoam();
        }
    }

    @Override
    public boolean m_264318_(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
                             java.util.Set<net.minecraft.world.entity.RelativeMovement> relatives, float yaw, float pitch) {
        // The comparison runs before super, so it still sees the level the NPC is leaving.
        if (level != this.m_9236_()) {
            // Moved to another level: the old anchor no longer applies.
            this.roamAnchor = null;
            this.returnToAnchorOnLoad = false;
        }
        boolean moved = super.m_264318_(level, x, y, z, relatives, yaw, pitch);
        // Re-anchors only when the move stayed in this level. After a level change the anchor
        // stays null until a later move sets one, and getRoamAnchor meanwhile falls back to the
        // current block.
        if (moved && level == this.m_9236_()) {
            this.reanchorRoam();
        }
        return moved;
    }

    // Received positions more than 4 blocks away snap the NPC there instead
    // of interpolating towards them.
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        double dx = x - this.m_20185_();
        double dy = y - this.m_20186_();
        double dz = z - this.m_20189_();
        // 16.0 is 4 squared, so squared distances are compared. Copying the new values into the
        // previous position and rotation fields and passing 0 steps leaves nothing to interpolate
        // from.
        if (dx * dx + dy * dy + dz * dz > 16.0) {
            this.m_6034_(x, y, z);
            this.m_146922_(yaw);
            this.m_146926_(pitch);
            this.f_19859_ = yaw;
            this.f_19860_ = pitch;
            this.f_20885_ = yaw;
            this.f_20886_ = yaw;
            this.f_20883_ = yaw;
            this.f_20884_ = yaw;
            this.f_19854_ = x;
            this.f_19855_ = y;
            this.f_19856_ = z;
            this.f_19790_ = x;
            this.f_19791_ = y;
            this.f_19792_ = z;
            super.m_6453_(x, y, z, yaw, pitch, 0, teleport);
            return;
        }
        super.m_6453_(x, y, z, yaw, pitch, steps, teleport);
    }

    /** Shifts the NPC vertically by the given delta without re-anchoring. */
    public void applyYOffset(double delta) {
        // yOffset accumulates while the NPC moves by each delta: +0.5 then -0.2 leaves 0.3.
        this.yOffset += delta;
        this.internalMove = true;
        try {
            this.m_6021_(this.m_20185_(), this.m_20186_() + delta, this.m_20189_());
        } finally {
            this.internalMove = false;
        }
        this.m_20256_(Vec3.f_82478_);
        // Reset the fall distance so the move does not cause fall damage.
        this.f_19789_ = 0.0F;
        // Sunk while the NPC overlaps blocks; gravity is then disabled.
        this.sunk = this.m_9236_().m_186434_(this, this.m_20191_()).iterator().hasNext();
        // This must follow the sunk update so gravity reflects the new overlap.
        this.refreshGravity();
    }

    public boolean hasGravity() { return this.gravity; }

    /** True while pushed into blocks. */
    public boolean isSunk() { return this.sunk; }

    /** Gravity is off when disabled or while sunk. */
    private void refreshGravity() {
        this.m_20242_(!this.gravity || this.sunk);
    }

    /** Anchors the roam area where the NPC stands right now. */
    public void reanchorRoam() {
        this.roamAnchor = this.m_20183_();
        this.applyRoamRestriction();
        this.m_21573_().m_26573_();
    }

    /** The roam area's center: the last anchored position. */
    public BlockPos getRoamAnchor() {
        // Falls back to the current block while no anchor is set, for example after a level
        // change.
        return this.roamAnchor == null ? this.m_20183_() : this.roamAnchor;
    }

    /** Maximum distance from the roam anchor; 0 means unlimited. */
    public int getRoamRadius() {
        NpcDefinition def = this.definition();
        return def == null ? 0 : def.attributes.roamRadius;
    }

    /** Restricts a roaming NPC to roam_radius around the anchor, or clears
     *  the restriction. */
    private void applyRoamRestriction() {
        int radius = this.getRoamRadius();
        if (this.roam && radius > 0) {
            this.m_21446_(this.getRoamAnchor(), radius);
        } else {
            this.m_21446_(BlockPos.f_121853_, -1);
        }
    }

    /** Clears the offset and the sunk state. */
    public void resetYOffset() {
        this.yOffset = 0.0;
        this.sunk = false;
        this.refreshGravity();
    }

    /** Status lines for debugging. */
    public List<String> debugLines() {
        List<String> out = new ArrayList<>();
        NpcDefinition def = this.definition();
        BlockPos anchor = this.getRoamAnchor();
        double anchorDist = Math.sqrt(anchor.m_203193_(this.m_20182_()));

        // Identity and position.
        out.add("id: " + this.getDefinitionId() + (def == null ? " (definition missing)" : ""));
        out.add("pos: " + this.m_20183_().m_123341_()
                + " " + this.m_20183_().m_123342_() + " " + this.m_20183_().m_123343_());

        // Appearance; values are quoted so empty or padded values stand out.
        String walkAnim = def == null || def.appearance == null || def.appearance.walkAnimation == null
                ? "" : def.appearance.walkAnimation.trim();
        String defAnim = def == null || def.appearance == null || def.appearance.animation == null
                ? "" : def.appearance.animation.trim();
        out.add("animation: " + quoted(this.getAnimation())
                + "   controller: " + quoted(this.getAnimationController()));
        out.add("def animation: " + quoted(defAnim)
                + "   def walk: " + quoted(walkAnim)
                + "   model: " + quoted(def == null || def.appearance == null ? "" : def.appearance.model));

        // Roam and the anchor distance.
        out.add("roam: " + this.roam + "   interval: " + this.roamInterval
                + "   speed: " + String.format(Locale.ROOT, "%.2f",
                this.m_21133_(Attributes.f_22279_)));
        out.add("anchor: " + anchor.m_123341_() + " " + anchor.m_123342_() + " " + anchor.m_123343_()
                + "   radius: " + this.getRoamRadius()
                + "   distance: " + String.format(Locale.ROOT, "%.1f", anchorDist));

        // Routine state.
        NpcDefinition.Routine routine = this.activeRoutine();
        // activeRoutine is not a pure read, so taking debug lines can reset the routine cursor
        // when the active routine has changed.
        out.add("routine: " + (routine == null ? "none"
                : (routine.name + " point " + (this.routineIndex + 1) + "/" + routine.points.size()
                    + (this.routineArrived ? " waiting" : " walking")))
                + (this.routineEnabled ? "" : "   disabled")
                + (this.routineOverride.isEmpty() ? "" : "   forced: " + this.routineOverride));

        // Movement and look config, then the facings.
        out.add("restricted: " + this.m_21536_() + "   inside: " + this.m_21444_(this.m_20183_()));
        out.add("navigation done: " + this.m_21573_().m_26571_()
                + "   stuck: " + this.m_21573_().m_26577_()
                + "   path: " + (this.m_21573_().m_26570_() == null
                    ? "none" : this.m_21573_().m_26570_().m_77398_() + " nodes"));
        out.add("lockBody: " + this.isBodyLocked()
                + "   maxHeadYaw: " + this.m_8085_()
                + "   looksAtPlayer: " + this.looksAtPlayer);
        out.add("yRot: " + Math.round(this.m_146908_())
                + "   yBodyRot: " + Math.round(this.f_20883_)
                + "   yHeadRot: " + Math.round(this.f_20885_));

        // Behavior state.
        out.add("noActionTime: " + this.m_21216_()
                + "   swim: " + this.swim + "   avoidWater: " + this.avoidWater);
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos().m_122190_(this.m_20183_());
        out.add("path type here: " + String.valueOf(WalkNodeEvaluator.m_77604_(this.m_9236_(), probe)));
        out.add("onGround: " + this.m_20096_()
                + "   horizontalCollision: " + this.f_19862_
                + "   stepHeight: " + String.format(Locale.ROOT, "%.2f", this.getStepHeight()));

        // Goals running right now.
        java.util.List<String> running = new ArrayList<>();
        for (net.minecraft.world.entity.ai.goal.WrappedGoal wrapped : this.f_21345_.m_148105_()) {
            if (wrapped.m_7620_()) {
                running.add(wrapped.m_26015_().getClass().getSimpleName());
            }
        }
        out.add("running goals: " + (running.isEmpty() ? "none" : String.join(", ", running)));
        return out;
    }

    /** True when players cannot interact with the NPC. */
    public boolean isUntargetable() { return this.untargetable; }

    /** Whether a player can interact with this NPC: it must not be
     *  untargetable and must be visible to that player. */
    public boolean isAvailableTo(ServerPlayer player) {
        // Visibility here goes through m_6459_, so the creative and spectator exemption applies to
        // interaction too.
        return !this.untargetable && this.m_6459_(player);
    }

    public boolean isPosing() { return this.posing; }

    /** Toggles posing. Turning it on stops navigation and aligns head and
     *  body with the current yaw. */
    public void setPosing(boolean value) {
        this.posing = value;
        // Turning posing off only clears the flag; routineCanRun lets routines resume on their
        // own.
        if (!value) return;
        this.m_21573_().m_26573_(); // halt the walk immediately
        this.f_20885_ = this.m_146908_();
        this.f_20883_ = this.m_146908_();
        this.m_5616_(this.m_146908_());
    }

    public boolean isBodyLocked() {
        return this.f_19804_.m_135370_(LOCK_BODY);
    }

    public void setLockBody(boolean value) {
        this.f_19804_.m_135381_(LOCK_BODY, value);
    }

    public void setMaxHeadYaw(int value) {
        // The value is clamped to 1..180: 0 becomes 1 and 200 becomes 180, so the head clamps
        // never get a zero or negative limit.
        this.f_19804_.m_135381_(MAX_HEAD_YAW, Math.max(1, Math.min(180, value)));
    }

    /** Max degrees between head and body, from the synced value. */
    public int m_8085_() {
        return this.f_19804_.m_135370_(MAX_HEAD_YAW);
    }

    /** Body rotation control that does nothing while the body is locked. */
    protected BodyRotationControl m_7560_() {
        return new BodyRotationControl(this) {
            @Override
            public void m_8121_() {
                if (NpcEntity.this.isBodyLocked()) return;
                super.m_8121_();
            }
        };
    }

    /** With a locked body, the body keeps its yaw and the head is clamped to
     *  ±maxHeadYaw° around it. */
    @Override
    protected float m_5632_(float yBodyRotIn, float animStep) {
        if (!this.isBodyLocked()) {
            return super.m_5632_(yBodyRotIn, animStep);
        }
        // On the client the body simply follows the synced yaw.
        if (this.m_9236_().f_46443_) {
            this.f_20883_ = this.m_146908_();
            this.f_20884_ = this.f_20883_;
            return animStep;
        }
        float limit = this.m_8085_();
        float delta = Mth.m_14177_(this.f_20885_ - this.f_20883_);
        // Example with limit 80 and body 0: a head at 120 becomes 80, and a head at -100 becomes
        // -80.
        if (delta > limit) {
            this.f_20885_ = this.f_20883_ + limit;
        }
        if (delta < -limit) {
            this.f_20885_ = this.f_20883_ - limit;
        }
        this.m_146922_(this.f_20883_);
        return animStep;
    }

    /** An NPC roams when it has the roam flag and no routine is active. */
    public boolean isRoaming() { return this.roam && this.activeRoutine() == null; }
    public boolean isFollowing() { return this.follow; }
    public boolean isHostile() { return this.hostile; }
    public int getFollowRadius() { return this.followRadius; }

    /** True when any movement-related flag, a routine or an entity list is set;
     *  otherwise the NPC is kept in place. */
    private boolean canMove() {
        // If none of these is set, m_20256_ keeps only vertical motion and the tick zeroes motion
        // entirely.
        return this.movable || this.roam || this.follow || this.hostile || this.hasRoutine()
                || this.panicOnHurt || this.retaliate || this.avoidSun
                || !this.avoidEntities.isEmpty() || !this.attackTargets.isEmpty();
    }
    public double getChaseSpeed() { return this.chaseSpeed; }

    @Override
    public boolean m_6147_() {
        return this.climbLadders && super.m_6147_();
    }

    @Override
    public float getStepHeight() { return this.stepHeight; }
    public int getRoamInterval() { return this.roamInterval; }

    /** Drops all cached hidden decisions. */
    public void clearHiddenCache() {
        this.hiddenCache.clear();
        this.hiddenCacheTime.clear();
    }

    public void clearHiddenCache(UUID playerId) {
        this.hiddenCache.remove(playerId);
        this.hiddenCacheTime.remove(playerId);
    }

    /**
     * Whether this NPC is visible to the given player. Players matching the
     * hidden_if conditions do not see it; creative and spectator players
     * always do.
     * @param player  the player whose visibility is being computed
     */
    public boolean m_6459_(ServerPlayer player) {
        // With no conditions, the cache is never consulted or filled.
        if (this.hiddenIf.isEmpty()) return true;
        if (player.m_7500_() || player.m_5833_()) return true;
        return !this.wouldHideFor(player);
    }

    public boolean wouldHideFor(ServerPlayer player) {
        if (this.hiddenIf.isEmpty()) return false;
        UUID id = player.m_20148_();
        long now = this.m_9236_().m_46467_();
        Long stamp = this.hiddenCacheTime.get(id);
        Boolean cached = this.hiddenCache.get(id);
        // Example: a decision made at game time 1000 is reused up to 1039 and re-evaluated from
        // 1040. A missing stamp or value forces a new evaluation.
        if (cached != null && stamp != null && now - stamp < HIDDEN_CACHE_TICKS) {
            return cached;
        }
        boolean hidden;
        try {
            hidden = Conditions.testAll(this.hiddenIf,
                    new DialogContext(player, this.getDefinitionId(), this));
        } catch (Exception ex) {
            // Fail visible: a broken hidden_if must not hide the NPC.
            hidden = false;
        }
        this.hiddenCache.put(id, hidden);
        this.hiddenCacheTime.put(id, now);
        return hidden;
    }

    public boolean canFight() { return this.hostile || this.retaliate || !this.attackTargets.isEmpty(); }

    @Override
    public void m_20256_(Vec3 motion) {
        // canMove includes hasRoutine, which resolves the definition on every call.
        if (!this.canMove()) {
            // Immovable NPCs keep only vertical motion.
            super.m_20256_(new Vec3(0.0, motion.f_82480_, 0.0));
        } else {
            super.m_20256_(motion);
        }
    }

    @Override
    public void m_147240_(double strength, double ratioX, double ratioZ) {
        if (this.movable) {super.m_147240_(strength, ratioX, ratioZ); }
    }

    @Override
    public boolean m_6094_() { return this.movable; }

    @Override
    protected void m_7324_(Entity entity) {
        if (this.movable) { super.m_7324_(entity); }
    }

    public boolean isNameHidden() { return this.f_19804_.m_135370_(NAME_HIDDEN); }
    public boolean isTitleHidden() { return this.f_19804_.m_135370_(TITLE_HIDDEN); }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DEFINITION_ID.equals(key)) {
            // The id changed: drop the cached definition.
            this.cachedDefinition = null;
            this.cachedDefinitionVersion = -1;
        }
        if (HITBOX_WIDTH.equals(key) || HITBOX_HEIGHT.equals(key)) {
            // The fields are refreshed before m_6210_ because m_6972_ builds the size from them.
            this.hitboxWidth = this.f_19804_.m_135370_(HITBOX_WIDTH);
            this.hitboxHeight = this.f_19804_.m_135370_(HITBOX_HEIGHT);
            this.m_6210_(); // recalculates the bounding box
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(this.hitboxWidth, this.hitboxHeight);
    }

    public String getTitle() { return this.f_19804_.m_135370_(TITLE); }

    public String getAnimation() { return this.f_19804_.m_135370_(ANIMATION); }
    public String getAnimationController() { return this.f_19804_.m_135370_(ANIMATION_CONTROLLER); }

    /** Sets the current animation (persistent + synced to clients). */
    public void setAnimation(String animation, String controller) {
        // An empty animation is ignored entirely, and an empty controller keeps the current one.
        if (animation == null || animation.isEmpty()) return;
        this.f_19804_.m_135381_(ANIMATION, animation);
        this.f_19804_.m_135381_(ANIMATION_CONTROLLER,
                controller != null && !controller.isEmpty() ? controller : getAnimationController());
    }

    /**
     * Applies a boolean property on the live entity. Returns false for unknown
     * properties.
     */
    public boolean setLiveProperty(String property, boolean value) {
        switch (property) {
            case "roam" -> {
                this.roam = value;
                // Turning roam off stops the current path, and the restriction then follows the
                // new flag.
                if (!value) this.m_21573_().m_26573_();
                this.applyRoamRestriction();
            }
            case "looks_at_player" -> this.looksAtPlayer = value;
            case "movable" -> this.movable = value;
            case "follow" -> this.follow = value;
            case "routine" -> {
                // This does not touch routineOverride; a forced routine comes back when routines
                // are enabled again.
                this.routineEnabled = value;
                this.routineFinished = false;
                this.activeRoutineTick = -1L; // re-resolve the active routine now, not next tick
                if (!value) this.m_21573_().m_26573_(); // halt mid-walk
            }
            case "hostile" -> {
                this.hostile = value;
                if (!value) this.m_6710_(null); // drop the target when no longer hostile
            }
            case "look_around" -> this.lookAround = value;
            case "lock_body" -> this.setLockBody(value);
            case "untargetable" -> this.untargetable = value;
            case "invisible" -> this.m_6842_(value);
            case "gravity" -> {
                this.gravity = value;
                this.refreshGravity();
            }
            case "vulnerable" -> this.vulnerable = value;
            case "swim" -> this.swim = value;
            case "avoid_water" -> this.avoidWater = value;
            case "avoid_sun" -> this.avoidSun = value;
            case "panic_on_hurt" -> this.panicOnHurt = value;
            case "retaliate" -> this.retaliate = value;
            case "climb_ladders" -> this.climbLadders = value;
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Applies a numeric property on the live entity. Returns false for unknown
     *  properties. */
    public boolean setLiveProperty(String property, double value) {
        switch (property) {
            case "roam_speed" -> {
                AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
                if (speed != null) speed.m_22100_(value);
            }
            // (int) truncates toward zero, so 0.5 gives 0, and the floor then raises it to 1.
            case "roam_interval" -> this.roamInterval = Math.max(1, (int) value);
            case "roam_radius" -> {
                // Keep the wander area: only the radius changes, not the anchor.
                if (this.roam && value > 0.0) {
                    // The double is truncated: 5.9 gives a radius of 5.
                    this.m_21446_(this.getRoamAnchor(), (int) value);
                } else {
                    this.m_21446_(BlockPos.f_121853_, -1);
                }
            }
            case "follow_radius" -> {
                this.followRadius = Math.max(1, (int) value);
                AttributeInstance followAttr = this.m_21051_(Attributes.f_22277_);
                if (followAttr != null) followAttr.m_22100_(this.followRadius);
            }
            case "chase_speed" -> this.chaseSpeed = Math.max(0.1, value);
            // The property value is a 1-based point number.
            case "routine_point" -> this.setRoutineIndex((int) value - 1);
            case "avoid_distance" -> this.avoidDistance = Math.max(1.0, value);
            // Read through getStepHeight, which both custom controls use.
            case "step_height" -> this.stepHeight = (float) Math.max(0.0, value);
            case "max_head_yaw" -> this.setMaxHeadYaw((int) value);
            case "attack_damage" -> {
                AttributeInstance attack = this.m_21051_(Attributes.f_22281_);
                if (attack != null) attack.m_22100_(value);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Applies the definition to the entity (name, attributes and entity flags). */
    public void applyDefinition(NpcDefinition def) {
        // Set first so the tick does not apply it again.
        this.definitionApplied = true;
        // Seeding the cache with def and the current version keeps definition() from looking the
        // id up again until the version changes.
        this.cachedDefinition = def;
        this.cachedDefinitionVersion = NpcDefinitionManager.version();
        this.routineDefined = computeHasRoutine(def);
        this.activeRoutineCache = null;
        this.activeRoutineTick = -1L;
        this.m_6593_(Component.m_237113_(def.name));
        this.m_20340_(false);
        this.f_19804_.m_135381_(TITLE, def.title == null ? "" : def.title);
        this.f_19804_.m_135381_(NAME_HIDDEN, def.nameHidden);
        this.f_19804_.m_135381_(TITLE_HIDDEN, def.titleHidden);
        // Hitbox sizes are floored at 0.1. Writing the synced values reaches m_7350_, which
        // refreshes the box.
        this.f_19804_.m_135381_(HITBOX_WIDTH, (float) Math.max(0.1, def.attributes.hitboxWidth));
        this.f_19804_.m_135381_(HITBOX_HEIGHT, (float) Math.max(0.1, def.attributes.hitboxHeight));
        this.panicOnHurt = def.attributes.panicOnHurt;
        this.retaliate = def.attributes.retaliate;
        this.avoidSun = def.attributes.avoidSun;
        this.swim = def.attributes.swim;
        this.avoidWater = def.attributes.avoidWater;
        this.openDoors = def.attributes.openDoors;
        this.breakDoors = def.attributes.breakDoors;
        this.lookAround = def.attributes.lookAround;
        this.setLockBody(def.attributes.lockBody);
        this.setMaxHeadYaw(def.attributes.maxHeadYaw);
        this.avoidDistance = Math.max(1.0, def.attributes.avoidDistance);
        this.chaseSpeed = Math.max(0.1, def.attributes.chaseSpeed);
        this.climbLadders = def.attributes.climbLadders;
        this.stepHeight = (float) Math.max(0.0, def.attributes.stepHeight);
        // At least 1, because the stroll goal receives this value as its interval before each
        // start check.
        this.roamInterval = Math.max(1, def.attributes.roamInterval);
        // List.copyOf gives an unmodifiable list and rejects null elements, so a hidden_if list
        // with a null entry throws here.
        this.hiddenIf = def.attributes.hiddenIf == null ? List.of() : List.copyOf(def.attributes.hiddenIf);
        // Decisions were made against the previous conditions: drop them.
        this.hiddenCache.clear();
        this.hiddenCacheTime.clear();
        this.clearHiddenCache();
        // Entity targeting: parse the comma lists.
        this.avoidEntities.clear();
        this.avoidEntities.addAll(parseEntityIds(def.attributes.avoidEntity));
        this.attackTargets.clear();
        this.attackTargets.addAll(parseEntityIds(def.attributes.attackTargets));
        // Door opening on the navigation follows open_doors. Other navigation types are left as
        // they are.
        if (this.m_21573_() instanceof GroundPathNavigation ground) {
            ground.m_26477_(this.openDoors);
        }
        this.vulnerable = def.attributes.vulnerable;
        this.looksAtPlayer = def.attributes.looksAtPlayer;
        this.movable = def.attributes.movable;
        this.roam = def.attributes.roam;
        this.follow = def.attributes.follow;
        // At least 1. The same value feeds the follow attribute and, through followRadius, the
        // rebuilt conditions of the nearest-target goal.
        this.followRadius = Math.max(1, def.attributes.followRadius);
        AttributeInstance followAttr = this.m_21051_(Attributes.f_22277_);
        if (followAttr != null) followAttr.m_22100_(this.followRadius);
        this.hostile = def.attributes.hostile;
        AttributeInstance attack = this.m_21051_(Attributes.f_22281_);
        if (attack != null) attack.m_22100_(def.attributes.attackDamage);
        if (!this.hostile) this.m_6710_(null);
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22100_(def.attributes.roamSpeed);
        // Anchor the roam area at the current position if none is set.
        if (this.roamAnchor == null) {
            // Reapplying a definition keeps an existing anchor, so editing the definition does not
            // move the roam area.
            this.roamAnchor = this.m_20183_();
        }
        this.applyRoamRestriction();
        this.untargetable = def.attributes.untargetable;
        this.gravity = def.attributes.gravity;
        this.refreshGravity();
        this.m_6842_(def.attributes.invisible);
        // Default animation and its controller.
        this.f_19804_.m_135381_(ANIMATION_CONTROLLER,
                def.appearance.animationController != null && !def.appearance.animationController.isEmpty()
                        ? def.appearance.animationController : "controller");
        this.f_19804_.m_135381_(ANIMATION,
                def.appearance.animation != null && !def.appearance.animation.isEmpty()
                        ? def.appearance.animation : "idle");
        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(def.attributes.maxHealth);
        }
        // Reset health when dead or above the new max.
        float health = (float) def.attributes.maxHealth;
        // Example with a new max of 10: health 15 drops to 10, and a dead NPC comes back at 10.
        // With a new max of 30, health 15 stays 15.
        if (this.m_21223_() <= 0.0F || this.m_21223_() > health) {
            this.m_21153_(health);
        }
        // Visual equipment from the definition.
        this.m_8061_(EquipmentSlot.HEAD, visualItem(def.appearance.helmet));
        this.m_8061_(EquipmentSlot.CHEST, visualItem(def.appearance.chestplate));
        this.m_8061_(EquipmentSlot.LEGS, visualItem(def.appearance.leggings));
        this.m_8061_(EquipmentSlot.FEET, visualItem(def.appearance.boots));
        this.m_8061_(EquipmentSlot.MAINHAND, visualItem(def.appearance.mainHand));
        this.m_8061_(EquipmentSlot.OFFHAND, visualItem(def.appearance.offHand));
        // Never drop equipment.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    /** Definition item id -> stack for rendering; blank, unknown or malformed
     *  ids give an empty stack. */
    private static ItemStack visualItem(String id) {
        if (id == null || id.isEmpty()) return ItemStack.f_41583_;
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (Exception e) {
            return ItemStack.f_41583_; // malformed id
        }
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Everything in this block runs before the invulnerability check below. On_hurt triggers
        // and the revenge target therefore apply even to hits that end up dealing no damage.
        if (!this.m_9236_().f_46443_) {
            // Flee - or strike back - from whoever hurt us.
            if ((this.panicOnHurt || this.retaliate) && source.m_7639_() instanceof LivingEntity attacker
                    && attacker != this) {
                this.m_6703_(attacker);
            }
            // Runs the hurt trigger when a player hits the NPC.
            NpcDefinition hurtDef = NpcDefinitionManager.get(this.getDefinitionId());
            if (hurtDef != null && !hurtDef.triggers.onHurt.isEmpty()) {
                ServerPlayer attacker = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
                if (attacker != null) {
                    TriggerRunner.run(hurtDef.triggers.onHurt, attacker, this.getDefinitionId(), this);
                }
            }
        }

        // Invincible unless "Vulnerable" is on -- except damage that bypasses
        // invulnerability.
        if (!this.vulnerable && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Runs the death trigger on the server; the killer is passed when it is a player.
        if (!this.m_9236_().f_46443_) {
            NpcDefinition def = NpcDefinitionManager.get(this.getDefinitionId());
            if (def != null && !def.triggers.onDeath.isEmpty()) {
                ServerPlayer killer = source.m_7639_() instanceof ServerPlayer sp ? sp : null;
                TriggerRunner.run(def.triggers.onDeath, killer, this.getDefinitionId(), this);
            }
        }
        // Death triggers run before super, so they see the NPC before the superclass handles the
        // death.
        super.m_6667_(source);
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean m_8023_() {
        return true;
    }

    /** After loading, moves a roaming NPC back onto its roam anchor once. */
    private void returnToAnchorIfPending() {
        if (!this.returnToAnchorOnLoad) return;
        // Cleared before the checks, so the return is tried only once per load, even when it is
        // skipped.
        this.returnToAnchorOnLoad = false;
        if (!this.isRoaming() || this.roamAnchor == null || this.roamAnchor.equals(this.m_20183_())) return;
        this.m_21573_().m_26573_();
        // X and z are centred on the block, while y is the bottom of the anchor block.
        this.m_7678_(this.roamAnchor.m_123341_() + 0.5,
                this.roamAnchor.m_123342_(),
                this.roamAnchor.m_123343_() + 0.5,
                this.m_146908_(), this.m_146909_());
        this.m_20256_(Vec3.f_82478_);
        // Sync the previous rotations so the move does not interpolate.
        this.f_20886_ = this.f_20885_;
        this.f_20884_ = this.f_20883_;
        this.f_19860_ = this.m_146909_();
        this.f_19859_ = this.m_146908_();
    }

    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) {
            // Keep the no-action timer at zero.
            this.m_21310_(0);
            // Apply the definition once it can be resolved.
            if (!this.definitionApplied) {
                // Retried on each call until the id resolves. An unknown id leaves
                // definitionApplied false.
                NpcDefinition pending = this.definition();
                if (pending != null) {
                    this.applyDefinition(pending);
                }
            }
            // Runs after the definition is applied, so the roam flag is already set from the
            // definition before the pending return is judged.
            this.returnToAnchorIfPending();
        }
        // An immovable NPC gets no physics and no motion.
        if (!this.canMove()) {
            this.f_19794_ = true;
            this.m_20256_(Vec3.f_82478_);
        } else {
            this.f_19794_ = false;
        }
        super.m_8119_();

        if (this.m_9236_().f_46443_) return;

        // A forced routine yaw turns the body; the head follows it unless the
        // NPC looks at players, in which case it is clamped to the body.
        if (!Float.isNaN(this.routineYaw) && !this.posing) {
            this.m_146922_(this.routineYaw);
            this.f_20883_ = this.routineYaw;
            if (!this.looksAtPlayer) {
                this.f_20885_ = this.routineYaw;
                this.m_5616_(this.routineYaw);
            } else {
                // Clamp the head to the max head yaw around the body.
                float limit = this.m_8085_();
                float delta = Mth.m_14177_(this.f_20885_ - this.f_20883_);
                if (delta > limit) this.f_20885_ = this.f_20883_ + limit;
                if (delta < -limit) this.f_20885_ = this.f_20883_ - limit;
                this.m_5616_(this.f_20885_);
            }
        } else if (this.looksAtPlayer && !this.posing) {
            if (this.isBodyLocked() || !this.m_21573_().m_26571_()) {
                // Body stays; the head is clamped to the max head yaw.
                float limit = this.m_8085_();
                float delta = Mth.m_14177_(this.f_20885_ - this.f_20883_);
                if (delta > limit) this.f_20885_ = this.f_20883_ + limit;
                if (delta < -limit) this.f_20885_ = this.f_20883_ - limit;
                this.m_146922_(this.f_20883_);
                this.m_5616_(this.f_20885_);
            } else {
                // Standing still: the body turns to where the head looks.
                this.m_146922_(this.f_20885_);
                this.f_20883_ = this.f_20885_;
            }

        } else {
            // With no forced yaw and no player tracking, head and body are snapped to the current
            // yaw on every call.
            this.f_20885_ = this.m_146908_();
            this.f_20883_ = this.m_146908_();
            this.m_5616_(this.m_146908_());
        }

        this.tickAnimationSounds();

        // Proximity triggers run on the server every 10 ticks. Players entering
        // the radius fire the handler; players leaving re-arm it.
        if (this.m_9236_().f_46443_ || this.f_19797_ % 10 != 0) return;
        NpcDefinition def = this.definition();
        if (def == null) return;
        // on_time triggers share the same 10-tick cadence.
        this.tickTimeTriggers(def);
        if (def.triggers.onProximity == null) return;
        NpcDefinition.Proximity prox = def.triggers.onProximity;
        if (prox.actions.isEmpty()) return;
        double r = prox.radius;
        AABB box = this.m_20191_().m_82400_(r);
        long now = this.m_9236_().m_46467_();
        Set<UUID> stillInside = new HashSet<>();
        for (Player p : this.m_9236_().m_45976_(Player.class, box)) {
            if (!(p instanceof ServerPlayer player)) continue;
            // The box query returns a cube around the bounding box. This check against r * r keeps
            // only players within distance r.
            if (this.m_20280_(player) > r * r) continue;
            UUID id = player.m_20148_();
            stillInside.add(id);
            // Fire when they enter; repeat also fires while they stay inside,
            // gated by the per-player cooldown.
            boolean justEntered = !this.proximityInside.contains(id);
            // Without repeat, a player who was already inside at the last check is skipped until
            // they leave and come back.
            if (!justEntered && !prox.repeat) continue;
            // Because of short-circuiting, markSeenFirstTime is reached only when the player is
            // off cooldown and refire is off. It also requires that this entity has not fired for
            // them since it was created or loaded, because proximityLastFire is not saved.
            Long last = this.proximityLastFire.get(id);
            // Cooldown is counted in game ticks, but checks happen only every 10 ticks. A cooldown
            // of 25 after a fire at a check therefore acts like 30.
            boolean offCooldown = last == null || now - last >= prox.cooldown;
            // Fire: always in refire mode, otherwise only on the first ever
            // proximity of this NPC for this player.
            if (offCooldown && (prox.refire
                    || (last == null && NpcProgress.markSeenFirstTime(player, this.getDefinitionId(), "_proximity")))) {
                this.proximityLastFire.put(id, now);
                Actions.Outcome o = TriggerRunner.run(prox.actions, player, this.getDefinitionId(), this);
                // Open a dialog only when none is open and the player is not spectating.
                if (o != null && (o.nextScreen != null || o.openStart)
                        && DialogSession.get(player.m_20148_()) == null && !player.m_5833_()) {
                    if (o.nextScreen != null) {
                        DialogManager.openAt(player, this, o.nextScreen);
                    } else {
                        DialogManager.openFor(player, this);
                    }
                }
            }
        }
        // Drop UUIDs of players no longer nearby so a later re-entry fires again.
        // proximityLastFire is intentionally left untouched so the once-ever gate
        // and the per-player cooldown survive an exit/re-enter.
        this.proximityInside.clear();
        this.proximityInside.addAll(stillInside);
    }

    /** Plays each matching animation_sounds entry on its tick clock at the NPC.
     *  The counter resets whenever the active animation changes so periods
     *  phase-lock to animation starts. Unknown sound ids are skipped. */
    private void tickAnimationSounds() {
        NpcDefinition def = this.definition();
        // This runs only on the server, since the tick returns earlier on clients.
        if (def == null || def.animationSounds == null || def.animationSounds.isEmpty()) return;

        // While moving horizontally, the walk animation counts as current.
        String current = this.getAnimation();
        String walk = def.appearance == null || def.appearance.walkAnimation == null
                ? "" : def.appearance.walkAnimation.trim();
        if (!walk.isEmpty()) {
            Vec3 dm = this.m_20184_();
            // 1.0E-4 is 0.01 squared, so a horizontal component longer than 0.01 per tick counts
            // as walking.
            if (dm.f_82479_ * dm.f_82479_ + dm.f_82481_ * dm.f_82481_ > 1.0E-4) {
                current = walk;
            }
        }

        // Starting or stopping a walk also counts as a change, because current switches between
        // the walk animation and the set one.
        if (!current.equals(this.lastAnimForSound)) {
            this.animSoundTick = 0;
            this.lastAnimForSound = current;
        }
        this.animSoundTick++;

        for (NpcDefinition.AnimationSound as : def.animationSounds) {
            if (as == null || as.periodTicks <= 0 || as.animation == null
                    || !as.animation.equals(current)) continue;
            // Example with period 20: offset 5 plays on counts 5, 25, 45, and offset -5 becomes 15
            // through floorMod. The counter is already 1 on the first tick of a new animation, so
            // offset 0 first plays at 20, not at the start.
            if (this.animSoundTick % as.periodTicks != Math.floorMod(as.offsetTicks, as.periodTicks)) continue;
            if (as.sound == null || as.sound.isEmpty()) continue;
            net.minecraft.resources.ResourceLocation soundId =
                    net.minecraft.resources.ResourceLocation.m_135820_(as.sound.trim());
            if (soundId == null) continue;
            SoundEvent se = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
            if (se != null) {
                this.m_9236_().m_6269_(null, this, se, SoundSource.NEUTRAL, 1.0f, 1.0f);
            }
        }
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("DefinitionId", this.getDefinitionId());
        tag.m_128379_("Vulnerable", this.vulnerable);
        tag.m_128379_("LooksAtPlayer", this.looksAtPlayer);
        tag.m_128379_("Movable", this.movable);
        tag.m_128379_("Roam", this.roam);
        tag.m_128379_("Follow", this.follow);
        tag.m_128379_("Hostile", this.hostile);
        tag.m_128405_("FollowRadius", this.followRadius);
        tag.m_128347_("YOffset", this.yOffset);
        tag.m_128379_("Sunk", this.sunk);
        tag.m_128379_("RoutineEnabled", this.routineEnabled);
        tag.m_128405_("RoutineIndex", this.routineIndex);
        tag.m_128405_("RoutineDir", this.routineDir);
        tag.m_128359_("RoutineName", this.routineName);
        // The override is written only when set, and load treats its absence as automatic.
        if (!this.routineOverride.isEmpty()) tag.m_128359_("RoutineOverride", this.routineOverride);
        tag.m_128379_("RoutineArrived", this.routineArrived);
        tag.m_128379_("RoutineFinished", this.routineFinished);
        // A pending wake time is saved as remaining ticks, at least 1, and a paused remainder is
        // saved as it is. On load both come back only as routineWaitLeft.
        int waitLeft = this.routineWaitUntil > 0L
                ? (int) Math.max(1L, this.routineWaitUntil - this.m_9236_().m_46467_())
                : this.routineWaitLeft;
        // A zero remainder is not written.
        if (waitLeft > 0) tag.m_128405_("RoutineWaitLeft", waitLeft);
        // Store the roam anchor as an offset from the saved position.
        if (this.roamAnchor != null) {
            BlockPos here = this.m_20183_();
            // Example: an anchor at 100 64 200 with the NPC at 105 64 198 saves -5, 0, 2. Loading
            // at another position rebuilds the anchor at the same offset from there.
            tag.m_128405_("RoamAnchorDX", this.roamAnchor.m_123341_() - here.m_123341_());
            tag.m_128405_("RoamAnchorDY", this.roamAnchor.m_123342_() - here.m_123342_());
            tag.m_128405_("RoamAnchorDZ", this.roamAnchor.m_123343_() - here.m_123343_());
        }
        tag.m_128359_("Animation", this.getAnimation());
        tag.m_128359_("AnimationController", this.getAnimationController());
        // An empty array is not written.
        if (this.timeLastFire.length > 0) tag.m_128388_("TimeLastFire", this.timeLastFire);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // Going through the setter also drops the cached definition, so the loaded id is looked up
        // fresh.
        this.setDefinitionId(tag.m_128461_("DefinitionId"));
        if (tag.m_128441_("Vulnerable")) {
            this.vulnerable = tag.m_128471_("Vulnerable");
        }
        if (tag.m_128441_("LooksAtPlayer")) {
            this.looksAtPlayer = tag.m_128471_("LooksAtPlayer");
        }
        if (tag.m_128441_("Movable")) this.movable = tag.m_128471_("Movable");
        if (tag.m_128441_("Roam")) this.roam = tag.m_128471_("Roam");
        if (tag.m_128441_("Follow")) this.follow = tag.m_128471_("Follow");
        if (tag.m_128441_("Hostile")) this.hostile = tag.m_128471_("Hostile");
        if (tag.m_128441_("FollowRadius")) this.followRadius = tag.m_128451_("FollowRadius");
        if (tag.m_128441_("YOffset")) this.yOffset = tag.m_128459_("YOffset");
        if (tag.m_128441_("Sunk")) this.sunk = tag.m_128471_("Sunk");
        // Routine state persists per-instance (saved with the entity) so a reload mid-walk/finished doesn't reset the cycle.
        if (tag.m_128441_("RoutineEnabled")) this.routineEnabled = tag.m_128471_("RoutineEnabled");
        // A negative index loads as 0. The upper bound is not checked against the routine here.
        if (tag.m_128441_("RoutineIndex")) this.routineIndex = Math.max(0, tag.m_128451_("RoutineIndex"));
        // Any negative value loads as -1 and everything else as 1, so only the two valid
        // directions can load.
        if (tag.m_128441_("RoutineDir")) this.routineDir = tag.m_128451_("RoutineDir") < 0 ? -1 : 1;
        if (tag.m_128441_("RoutineName")) this.routineName = tag.m_128461_("RoutineName");
        // This is always overwritten, so an absent key clears any override held before the load.
        this.routineOverride = tag.m_128441_("RoutineOverride") ? tag.m_128461_("RoutineOverride") : "";
        this.routineArrived = tag.m_128471_("RoutineArrived");
        this.routineFinished = tag.m_128471_("RoutineFinished");
        this.routineWaitUntil = 0L; // the remaining wait is restored instead
        this.routineWaitLeft = Math.max(0, tag.m_128451_("RoutineWaitLeft"));
        // Offset-format anchor wins; a legacy absolute anchor is dropped when
        // it is more than 128 blocks away.
        if (tag.m_128441_("RoamAnchorDX")) {
            this.roamAnchor = this.m_20183_().m_7918_(
                    tag.m_128451_("RoamAnchorDX"),
                    tag.m_128451_("RoamAnchorDY"),
                    tag.m_128451_("RoamAnchorDZ"));
            // Only the offset format asks for the one-time return onto the anchor. A legacy anchor
            // leaves the NPC where it loaded.
            this.returnToAnchorOnLoad = true;
        } else if (tag.m_128441_("RoamAnchor")) {
            BlockPos saved = BlockPos.m_122022_(tag.m_128454_("RoamAnchor"));
            this.roamAnchor = saved.m_123331_(this.m_20183_()) > 128.0 * 128.0 ? null : saved;
        }
        // The length may not match the current triggers; tickTimeTriggers resizes the array by
        // position.
        if (tag.m_128441_("TimeLastFire")) this.timeLastFire = tag.m_128467_("TimeLastFire");
        if (tag.m_128441_("Animation")) this.f_19804_.m_135381_(ANIMATION, tag.m_128461_("Animation"));
        if (tag.m_128441_("AnimationController")) this.f_19804_.m_135381_(ANIMATION_CONTROLLER, tag.m_128461_("AnimationController"));
    }

    @NotNull
    @Override
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // The moving tool handles the NPC itself.
        if (player.m_21120_(hand).m_41720_() instanceof NpcMovingToolItem) {
            return InteractionResult.PASS;
        }
        // The creator tool opens the editor for players with permission level 2
        // or in creative mode.
        if (player.m_21120_(hand).m_41720_() instanceof NpcCreatorItem) {
            // Only the server and the main hand act, so one click sends the editor packet once.
            if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND
                    && player instanceof ServerPlayer serverPlayer) {
                if (!serverPlayer.m_20310_(2) && !serverPlayer.m_7500_()) {
                    serverPlayer.m_5661_(Component.m_237113_("You do not have permission to edit NPCs"), true);
                } else {
                    ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> serverPlayer),
                            new OpenNpcEditorPacket(this.m_19879_(), this.getDefinitionId(),
                                    this.getDefinitionId(), NpcDefinitionManager.rawNpcJson(this.getDefinitionId()),
                                    NpcDefinitionManager.rawDialogsJson(this.getDefinitionId()), NpcDefinitionManager.ids(),
                                    NpcDefinitionManager.get(this.getDefinitionId()) != null));
                    serverPlayer.m_6330_(
                            ModSounds.UNSELECT_NPC.get(),
                            SoundSource.PLAYERS, 1.0f, 1.0f);
                }
            }
            // Always consume the interaction with the creator tool.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // Checked after the tool branches, so tools still work on an untargetable NPC.
        if (this.untargetable) return InteractionResult.PASS;
        if (!this.m_9236_().f_46443_ && hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            // Run the first-interact and interact triggers; their outcome decides
            // which dialog screen opens, if any.
            NpcDefinition def = NpcDefinitionManager.get(this.getDefinitionId());
            String screen = null;
            boolean suppress = false;
            // markSeenFirstTime is reached only when on_first_interact has actions. An NPC without
            // them never marks a first interaction.
            if (def != null && !def.triggers.onFirstInteract.isEmpty()) {
                boolean first = NpcProgress.markSeenFirstTime(serverPlayer, this.getDefinitionId(), "_interacted");
                if (first) {
                    Actions.Outcome o = TriggerRunner.run(def.triggers.onFirstInteract,
                            serverPlayer, this.getDefinitionId(), this);
                    if (o != null) {
                        if (o.nextScreen != null) screen = o.nextScreen;
                        if (o.close || o.openBoard != null) suppress = true;
                    }
                }
            }
            // Runs after the first-interact triggers, so a screen chosen here replaces one chosen
            // there.
            if (def != null && !def.triggers.onInteract.isEmpty()) {
                Actions.Outcome o = TriggerRunner.run(def.triggers.onInteract,
                        serverPlayer, this.getDefinitionId(), this);
                if (o != null) {
                    if (o.nextScreen != null) screen = o.nextScreen;
                    if (o.close || o.openBoard != null) suppress = true;
                }
            }
            // A chosen screen opens even when an outcome asked to close or open a board; suppress
            // only blocks the default dialog.
            if (screen != null) {
                DialogManager.openAt(serverPlayer, this, screen);
            } else if (!suppress) {
                DialogManager.openFor(serverPlayer, this);
            }
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }
}
