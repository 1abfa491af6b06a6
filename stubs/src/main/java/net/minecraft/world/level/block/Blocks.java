// Stand-in for the game's Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks; each is registered into ForgeRegistries.BLOCKS as minecraft:<name>. */
public final class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock());
    /** Stone: also the flat world's ground below y = 0. */
    public static final Block f_50069_ = register("stone", new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));

    static {
        for (String name : new String[] {"dirt", "grass_block", "cobblestone", "oak_planks", "oak_log",
                "sand", "gravel", "glass", "bedrock", "iron_ore", "gold_ore", "diamond_ore", "coal_ore"}) {
            // Each of these gets stone's strength 1.5 and resistance 6, unlike the game, where
            // dirt takes 0.5 and bedrock cannot be broken.
            register(name, new Block(BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F)));
        }
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }

    private static final class AirBlock extends Block {
        AirBlock() {
            super(BlockBehaviour.Properties.m_284310_().m_60910_());
        }

        @Override
        public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            return Shapes.m_83040_();
        }
    }
}
