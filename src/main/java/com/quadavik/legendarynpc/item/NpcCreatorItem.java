/*
 * Item that, used on a block, creates an NpcEntity from the NPC entity type and puts it on the
 * face of the clicked block. The new entity is added to the level, and the selection sound plays
 * for the using player. Its tooltip is a single gray line about opening the NPC's GUI.
 */
package com.quadavik.legendarynpc.item;

import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.registry.ModEntities;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class NpcCreatorItem extends Item {

    public NpcCreatorItem() {
        super(new Properties().m_41487_(1));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Right-Click on NPC to open GUI (or press R key)").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // When m_5776_ holds, SUCCESS is returned at once, so the entity is created and spawned
        // only when it is false.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        // Spawn the NPC on the face of the clicked block
        BlockPos pos = ctx.m_8083_().m_121945_(ctx.m_43719_());
        NpcEntity npc = ModEntities.NPC.get().m_20615_(level);
        // If the type yields no entity, the result is FAIL, so nothing is spawned and no sound
        // plays.
        if (npc == null) return InteractionResult.FAIL;

        // Adding 0.5 to x and z centres the NPC on the block. For example, pos (10, 64, -3)
        // becomes (10.5, 64, -2.5). Both rotation arguments are 0.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        level.m_7967_(npc);

        // The context's player may be null. The sound is then skipped, but the spawn still stands
        // and SUCCESS is returned.
        if (ctx.m_43723_() != null)
            ctx.m_43723_().m_6330_(ModSounds.SELECT_NPC.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

        return InteractionResult.SUCCESS;
    }
}
