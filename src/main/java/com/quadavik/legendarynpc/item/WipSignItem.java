package com.quadavik.legendarynpc.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class WipSignItem extends BlockItem {

    public WipSignItem(Block block, Properties props) {
        super(block, props);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Unlike NpcMovingToolItem, this method does not add the superclass tooltip lines before
        // its own.
        tooltip.add(Component.m_237113_("Placeholder for an NPC that does not exist yet.")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Right-Click in creative to set its folder name and message.")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237113_("Becomes that NPC once the folder is created.")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
