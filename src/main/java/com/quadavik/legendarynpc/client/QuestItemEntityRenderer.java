package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.entity.QuestItemEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Renders a {@link QuestItemEntity} as a small, bobbing and spinning floating item.
 *
 * <p>When {@link QuestItemEntity#getTexture()} names an existing item, that item's model is
 * rendered; otherwise the texture file of {@link QuestItemEntity#getQuestItemId()} is drawn as a
 * flat card keeping the texture's own aspect ratio.
 */
public class QuestItemEntityRenderer extends EntityRenderer<QuestItemEntity> {

    /** Half-extent of the card's long edge; the card is at most 0.5 across. */
    private static final float HALF = 0.25F;

    /** texture -> cached stack, so resolving the model doesn't allocate every frame. */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    private final ItemRenderer itemRenderer;

    public QuestItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemRenderer = context.m_174025_();
        // Small, soft shadow.
        this.f_114477_ = 0.15F;
        this.f_114478_ = 0.75F;
    }

    @Override
    public void m_7392_(QuestItemEntity entity, float yaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        float time = entity.getAge() + partialTicks;
        // sin lies in [-1, 1], so the bob stays between 0 and 0.2. bobOffs shifts the phase so
        // separate entities do not move in step.
        float bob = Mth.m_14031_(time / 10.0F + entity.bobOffs) * 0.1F + 0.1F;
        // The spin angle grows by 1 for every 20 ticks of age and starts at the same per-entity
        // offset.
        float spin = time / 20.0F + entity.bobOffs;

        String texture = entity.getTexture();
        // This push must be matched by the pop below on both branches. The superclass render then
        // runs from the untransformed entity origin.
        pose.m_85836_();
        ItemStack stack = QuestItemIconCache.isItemReference(texture)
                ? stack(texture) : ItemStack.f_41583_;
        if (!stack.m_41619_()) {
            // A real item: render its model as a dropped item would be, lifted by the ground
            // transform's vertical scale so it floats above the entity position.
            BakedModel model = itemRenderer.m_174264_(stack, entity.m_9236_(), null, entity.m_19879_());
            float scale = model.m_7442_().m_269404_(ItemDisplayContext.GROUND).f_111757_.y();
            // The lift is HALF times the ground transform's vertical scale. For example, a scale
            // of 0.5 lifts it by 0.125 above the bob.
            pose.m_252880_(0.0F, bob + HALF * scale, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252961_(spin));
            itemRenderer.m_115143_(stack, ItemDisplayContext.GROUND, false, pose, buffers, light,
                    OverlayTexture.f_118083_, model);
        } else {
            // A sprite: draw the texture as an upright, aspect-correct card.
            QuestItemIconCache.Icon icon = QuestItemIconCache.get(entity.getQuestItemId(), texture);
            float w = HALF;
            float h = HALF;
            if (icon.width() > icon.height()) {
                // The long edge stays at HALF and the short edge is scaled down. A 64x32 texture
                // gives w = 0.25 and h = 0.25 * 32 / 64 = 0.125.
                h = HALF * icon.height() / icon.width();
            }
            if (icon.height() > icon.width()) {
                w = HALF * icon.width() / icon.height();
            }
            // The card spans -h..h around this point. Lifting by HALF keeps its bottom edge at or
            // above the bob height.
            pose.m_252880_(0.0F, bob + HALF, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252961_(spin));
            PoseStack.Pose last = pose.m_85850_();
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(icon.texture()));
            // V runs downward in texture space, so the bottom corners take v = 1 and the top
            // corners take v = 0.
            vertex(vc, last, -w, -h, 0.0F, 1.0F, light);
            vertex(vc, last, w, -h, 1.0F, 1.0F, light);
            vertex(vc, last, w, h, 1.0F, 0.0F, light);
            vertex(vc, last, -w, h, 0.0F, 0.0F, light);
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y,
                               float u, float v, int light) {
        vc.m_252986_(pose.m_252922_(), x, y, 0.0F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    /** Resolves (and caches) the texture string to the item it names, or EMPTY if there is none. */
    private static ItemStack stack(String texture) {
        // Entries are kept for every distinct texture string, including EMPTY for names with no
        // item, so failed lookups are not retried.
        return STACKS.computeIfAbsent(texture, key -> {
            ResourceLocation id = ResourceLocation.m_135820_(key);
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            return item != null && item != Items.f_41852_ ? new ItemStack(item) : ItemStack.f_41583_;
        });
    }

    @Override
    public ResourceLocation m_5478_(QuestItemEntity entity) {
        return InventoryMenu.f_39692_;
    }
}
