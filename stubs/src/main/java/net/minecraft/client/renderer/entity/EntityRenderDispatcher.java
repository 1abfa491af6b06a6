// Stand-in for the game's EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Holds one renderer per entity type (those registered by the mod); other types get a renderer
 * that draws nothing. The game's Main registers renderers with {@link #register} and renders
 * entities with {@link #render}.
 */
public class EntityRenderDispatcher {
    private static EntityRenderDispatcher instance;

    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;
    private final EntityRenderer<Entity> fallback;

    public EntityRenderDispatcher() {
        this.context = new EntityRendererProvider.Context(this, new ItemRenderer(), new ItemInHandRenderer(),
                new ModelManager());
        this.fallback = new EntityRenderer<>(context) {
            @Override
            public ResourceLocation m_5478_(Entity entity) {
                return MissingTextureAtlasSprite.m_118071_();
            }
        };
    }

    /** The one dispatcher of the stand-in game. */
    public static EntityRenderDispatcher instance() {
        if (instance == null) instance = new EntityRenderDispatcher();
        return instance;
    }

    public <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) {
        renderers.put(type, provider.create(context));
    }

    public boolean hasRenderer(Entity entity) {
        return renderers.containsKey(entity.m_6095_());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityRenderer<?> renderer = renderers.get(entity.m_6095_());
        // Unregistered types get the fallback, where the game's lookup gives null. Players are
        // also looked up by type here, not by skin model.
        return renderer == null ? (EntityRenderer<? super T>) fallback : (EntityRenderer<? super T>) renderer;
    }

    /** Squared distance from the camera. */
    public double m_114471_(Entity entity) {
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double dx = entity.m_20185_() - cam.f_82479_;
        double dy = entity.m_20186_() - cam.f_82480_;
        double dz = entity.m_20189_() - cam.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    public Quaternionf m_253208_() {
        return Minecraft.m_91087_().f_91063_.m_109153_().m_253121_();
    }

    /** Renders one entity as the level renderer would (nothing is drawn); false if it was culled. */
    public boolean render(Entity entity, float partialTick, MultiBufferSource buffers) {
        EntityRenderer<? super Entity> renderer = m_114382_(entity);
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // A fresh Frustum passes every box, so only the renderer's own checks can cull.
        if (!renderer.m_5523_(entity, new Frustum(), cam.f_82479_, cam.f_82480_, cam.f_82481_)) return false;
        PoseStack pose = new PoseStack();
        // Offsets by the current position, with no interpolation between old and new positions by
        // partialTick as the game's level renderer does.
        pose.m_85837_(entity.m_20185_() - cam.f_82479_, entity.m_20186_() - cam.f_82480_,
                entity.m_20189_() - cam.f_82481_);
        // Yaw is the current rotation, not interpolated, and the light is a fixed packed value
        // instead of the light at the entity's position. Shadows and flames the game's dispatcher
        // adds are not drawn.
        renderer.m_7392_(entity, entity.m_146908_(), partialTick, pose, buffers, 0xF000F0);
        return true;
    }
}
