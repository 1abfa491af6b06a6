/*
 * Draws a WIP sign whose block state has HIDDEN set to true as if HIDDEN were false, so creative
 * and spectator players can still see it. Nothing is drawn for a state without the HIDDEN
 * property, for a sign that is not hidden, when there is no local player, for other game modes, or
 * when the block entity has no level. The copy is rendered through the block renderer with the
 * caller's pose, buffers and light and with no overlay.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.block.WipSignBlock;
import com.quadavik.legendarynpc.block.WipSignBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

public class WipSignRenderer implements BlockEntityRenderer<WipSignBlockEntity> {

    public WipSignRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(WipSignBlockEntity sign, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = sign.m_58900_();

        // Both the property check and the value check are needed: reading HIDDEN from a state that
        // lacks it would fail.
        if (!state.m_61138_(WipSignBlock.HIDDEN) || !state.m_61143_(WipSignBlock.HIDDEN)) {
            return;
        }

        // Hidden signs are only drawn for players in creative or spectator mode.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || (!mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_())) {
            return;
        }

        if (sign.m_58904_() == null) {
            return;
        }

        // Only the HIDDEN value changes in this copy, so every other property of the placed block
        // still shows.
        BlockState visible = state.m_61124_(WipSignBlock.HIDDEN, false);

        mc.m_91289_().m_110912_(visible, pose, buffer, packedLight, OverlayTexture.f_118083_);
    }

    @Override
    public boolean m_5932_(WipSignBlockEntity sign) {
        return false;
    }

    @Override
    public int m_142163_() {
        return 48;
    }
}
