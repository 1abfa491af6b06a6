// Stand-in for the game's BlockBehaviour.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final float f_60445_;
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties props) {
        this.f_60439_ = props;
        this.f_60443_ = props.hasCollision;
        this.f_60445_ = props.friction;
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The caller's context goes to m_5940_ here; the game's version asks the state for its
        // shape with an empty collision context instead.
        return f_60443_ ? m_5940_(state, level, pos, ctx) : Shapes.m_83040_();
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        MapColor mapColor;
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        float friction = 0.6F;
        SoundType soundType;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; }

        /**
         * Resistance is stored as given; the game clamps a negative one to zero.
         */
        public Properties m_60913_(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = resistance;
            return this;
        }

        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties m_60955_() { this.canOcclude = false; return this; }

        public Properties m_222994_() { return this; }

        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; }
    }
}
