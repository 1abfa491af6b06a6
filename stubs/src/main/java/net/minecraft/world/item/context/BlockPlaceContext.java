// Stand-in for the game's BlockPlaceContext.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/** Placing a block: the position is the one in front of the clicked face. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_(), ctx.m_43722_(), ctx.m_43718_());
        BlockPos clicked = ctx.m_8083_();
        // Only air is replaced in place, not the game's other replaceable blocks.
        this.placePos = ctx.m_43725_().m_8055_(clicked).m_60795_() ? clicked : clicked.m_121945_(ctx.m_43719_());
    }

    @Override
    public BlockPos m_8083_() { return placePos; }
}
