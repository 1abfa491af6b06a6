// Stand-in for the game's Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * One flat world. The state lives in a {@link World} that a client-side view shares with the
 * server level (see the constructor taking a Level).
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> f_46428_ =
        ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_;
    protected final World world;

    /** Blocks, block entities, entities, time and weather of the one world. */
    protected static final class World {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        final Map<Integer, Entity> entities = new LinkedHashMap<>();
        long gameTime;
        long dayTime;
        boolean raining;
        boolean thundering;
    }

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216327_();
        this.world = new World();
    }

    /** A view of another level's world (the client's level looks at the server's). */
    protected Level(Level viewOf, boolean clientSide) {
        this.f_46443_ = clientSide;
        this.f_46441_ = RandomSource.m_216327_();
        this.world = viewOf.world;
    }

    public boolean m_5776_() { return f_46443_; }

    public RandomSource m_213780_() { return f_46441_; }

    public MinecraftServer m_7654_() { return null; }

    /**
     * Every level here reports the overworld key; in the game each level carries its own dimension
     * key.
     */
    public ResourceKey<Level> m_46472_() { return f_46428_; }

    // ---- time and weather

    public long m_46467_() { return world.gameTime; }

    public long m_46468_() { return world.dayTime; }

    /**
     * Day here depends only on the day time modulo 24000: below 13000 or from 23000 on. For
     * example, 37000 gives 13000, which is night. The game derives day from sky darkening, which
     * rain also raises.
     */
    public boolean m_46461_() {
        long t = world.dayTime % 24000L;
        return t < 13000L || t >= 23000L;
    }

    public boolean m_46471_() { return world.raining || world.thundering; }

    public boolean m_46470_() { return world.thundering; }

    public void setDayTime(long time) { world.dayTime = time; }

    /** Plain helper: the game time read back from the saved world. */
    public void setGameTime(long time) { world.gameTime = time; }

    // ---- blocks

    /** Blocks set are kept; elsewhere the flat world is stone below y = 0 and air from y = 0 up. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = world.blocks.get(pos);
        if (s != null) return s;
        return (pos.m_123342_() < 0 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return world.blockEntities.get(pos); }

    public boolean m_46749_(BlockPos pos) { return true; }

    /**
     * The flags are ignored and true always comes back. The game's Level uses the flags to choose
     * neighbour updates and client notification, and returns false when the state does not change.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        // Air at or above y = 0 drops the entry, because air is the default there. Air below 0 is
        // stored so that it overrides the stone default.
        if (state.m_60795_() && key.m_123342_() >= 0) world.blocks.remove(key); else world.blocks.put(key, state);
        BlockEntity be = world.blockEntities.get(key);
        if (be != null && old.m_60734_() != state.m_60734_()) {
            world.blockEntities.remove(key);
            be = null;
        }
        if (state.m_60734_() instanceof EntityBlock eb) {
            if (be == null) {
                be = eb.m_142194_(key, state);
                if (be != null) {
                    be.m_142339_(this);
                    world.blockEntities.put(key, be);
                }
            } else {
                be.m_155250_(state);
            }
        }
        return true;
    }

    /**
     * The drop flag is ignored, so nothing drops and no break effect is sent. In the game the flag
     * makes the block drop its loot.
     */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** The collision shapes (in world coordinates) of the blocks overlapping the box. */
    public Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_); x < box.f_82291_; x++) {
            for (int y = (int) Math.floor(box.f_82289_); y < box.f_82292_; y++) {
                for (int z = (int) Math.floor(box.f_82290_); z < box.f_82293_; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = m_8055_(p);
                    if (s.m_60795_()) continue;
                    List<AABB> hits = new ArrayList<>();
                    for (AABB b : s.m_60812_(this, p).boxes()) {
                        AABB w = new AABB(b.f_82288_ + x, b.f_82289_ + y, b.f_82290_ + z,
                            b.f_82291_ + x, b.f_82292_ + y, b.f_82293_ + z);
                        if (w.m_82381_(box)) hits.add(w);
                    }
                    if (!hits.isEmpty()) out.add(new VoxelShape(hits));
                }
            }
        }
        return out;
    }

    /** True when no block's collision box overlaps the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        return !m_186434_(entity, box).iterator().hasNext();
    }

    /**
     * The position is ignored here, while the game's local difficulty depends on where it is asked
     * for.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }

    // ---- entities

    public Entity m_6815_(int id) { return world.entities.get(id); }

    /**
     * Duplicates are found by numeric id, not by UUID as in the game. The entity is stored before
     * the join event is posted and stays even if a handler cancels it; in Forge a cancelled join
     * keeps the entity out.
     */
    public boolean m_7967_(Entity entity) {
        if (world.entities.containsKey(entity.m_19879_())) return false;
        world.entities.put(entity.m_19879_(), entity);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    /** Takes the entity out of the world; Entity's discard / kill / remove call this. */
    public void removeEntity(Entity entity) {
        if (world.entities.remove(entity.m_19879_()) != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** Every entity in the world, in the order they were added. */
    public List<Entity> allEntities() { return new ArrayList<>(world.entities.values()); }

    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (cls.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = cls.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : world.entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Nearest player within distance (negative: any distance); the flag leaves out creative players. */
    public Player m_45924_(double x, double y, double z, double distance, boolean noCreative) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p.m_5833_() || (noCreative && p.m_7500_())) continue;
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if ((distance < 0 || sq < distance * distance) && sq < bestSq) {
                best = p;
                bestSq = sq;
            }
        }
        return best;
    }

    public Player m_45930_(Entity entity, double distance) {
        return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, false);
    }

    // ---- sounds

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** Prints {@code sound <id>} when a player other than {@code except} is in hearing range. */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (Player p : m_6907_()) {
            if (p == except) continue;
            double dx = p.m_20185_() - x, dy = p.m_20186_() - y, dz = p.m_20189_() - z;
            // At most one line is printed, however many players are in range, and nothing is sent.
            // The game sends the sound to each player in range.
            if (dx * dx + dy * dy + dz * dz <= range * range) {
                System.out.println("sound " + sound.m_11660_());
                return;
            }
        }
    }

    public void m_6269_(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, source, volume, pitch);
    }

    public void m_262808_(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch, long seed) {
        m_6263_(except, x, y, z, sound.m_203334_(), source, volume, pitch);
    }

    // ---- ticking (the server level calls this)

    protected void tickWorld() {
        // Both clocks advance every tick, whereas the game holds the day time when the
        // daylight-cycle rule is off.
        world.gameTime++;
        world.dayTime++;
        for (Entity e : allEntities()) {
            if (!e.m_213877_() && world.entities.get(e.m_19879_()) == e) e.m_8119_();
        }
        for (BlockEntity be : new ArrayList<>(world.blockEntities.values())) {
            if (world.blockEntities.get(be.m_58899_()) != be) continue;
            BlockState state = m_8055_(be.m_58899_());
            if (state.m_60734_() instanceof EntityBlock eb) tickBlockEntity(eb, state, be);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(EntityBlock eb, BlockState state, BlockEntity be) {
        net.minecraft.world.level.block.entity.BlockEntityTicker ticker =
            eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
    }
}
