// Stand-in for the game's ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The one server level: the flat overworld. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ChunkSource chunkSource = new ChunkSource();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    public ChunkSource m_7726_() { return chunkSource; }

    public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; }

    public Entity m_8791_(UUID uuid) {
        for (Entity e : allEntities()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> m_8583_() { return allEntities(); }

    public <T extends Entity> List<T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            T t = test.m_141992_(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        // Sends nothing and returns 0; the game sends the particles to nearby players and returns
        // how many received them.
        return 0;
    }

    /** One server tick: game time and day time advance by one, then entities and block entities tick. */
    public void tick() {
        tickWorld();
    }
}
