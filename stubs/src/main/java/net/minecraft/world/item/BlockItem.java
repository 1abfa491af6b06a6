// Stand-in for the game's BlockItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties props) {
        super(props);
        this.block = block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        return m_40576_(new BlockPlaceContext(ctx));
    }

    /** Puts the block's placement state on the face clicked; survival players use up one item. */
    public InteractionResult m_40576_(BlockPlaceContext ctx) {
        Level level = ctx.m_43725_();
        // Only an air target and a non-null state are checked; the game also tests collisions and
        // survival and plays the place sound.
        if (!level.m_8055_(ctx.m_8083_()).m_60795_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(ctx);
        if (state == null) return InteractionResult.FAIL;
        level.m_7731_(ctx.m_8083_(), state, 11);
        Player player = ctx.m_43723_();
        if (player == null || !player.m_7500_()) ctx.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public String m_5524_() { return block.m_7705_(); }
}
