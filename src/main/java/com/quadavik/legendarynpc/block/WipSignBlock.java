/*
 * Defines a horizontally facing sign block whose HIDDEN state property controls rendering and
 * collision, and which owns a WipSignBlockEntity holding the NPC id and message. On the server,
 * clicks read that entity: creative players who are not sneaking get an OpenWipSignPacket with its
 * current data, and all other players get the message. A server-only ticker forwards each tick to
 * the entity's serverTick. Collision and outline shapes share the same two boxes, picked by the
 * facing axis.
 */
package com.quadavik.legendarynpc.block;

import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OpenWipSignPacket;
import com.quadavik.legendarynpc.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Work-in-progress sign marking where an NPC will appear.
 *
 * Creative players who are not sneaking open an editor for the NPC id, the message
 * and the hidden flag; everyone else sees the message in their action bar. A hidden
 * sign renders invisible and has no collision.
 */
public class WipSignBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty HIDDEN = BooleanProperty.m_61465_("hidden");

    /**
     * Boxes are in pixel units: 10 wide on X, 6 deep on Z and a full 16 high for north or south
     * facing. SHAPE_EW swaps the X and Z extents for east or west facing.
     */
    private static final VoxelShape SHAPE_NS = m_49796_(3, 0, 5, 13, 16, 11);
    private static final VoxelShape SHAPE_EW = m_49796_(5, 0, 3, 11, 16, 13);

    public WipSignBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state faces north and is visible. Both properties must also be declared in
        // m_7926_, or setting them here fails.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(HIDDEN, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HIDDEN);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Uses the opposite of the placer's horizontal facing, so a player looking north places a
        // sign facing south, toward them.
        return m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rot) {
        return state.m_61124_(FACING, rot.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return state.m_61143_(HIDDEN) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        Direction dir = state.m_61143_(FACING);
        // East and west lie on the X axis and get SHAPE_EW. North and south get SHAPE_NS.
        return dir.m_122434_() == Direction.Axis.X ? SHAPE_EW : SHAPE_NS;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // A hidden sign loses its collision but keeps the outline from m_5940_, so players can
        // still target and click it.
        return state.m_61143_(HIDDEN) ? Shapes.m_83040_() : m_5940_(state, level, pos, ctx);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WipSignBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity>
            BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so the ServerLevel cast in the lambda only runs
        // server-side. m_152132_ gives a ticker only when the requested type is WIP_SIGN.
        if (level.m_5776_()) return null;
        return m_152132_(type, ModBlockEntities.WIP_SIGN.get(),
            (lvl, pos, st, be) -> be.serverTick((ServerLevel) lvl, pos));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client just reports success; the server decides between opening the editor and
        // showing the message.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockEntity be = level.m_7702_(pos);
        // Returns PASS when the block entity is missing or of another type, so other handlers can
        // act.
        if (!(be instanceof WipSignBlockEntity sign)) return InteractionResult.PASS;

        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // Only creative players who are not sneaking open the editor; everyone else
        // (including sneaking creative players) sees the message in their action bar.
        if (player.m_7500_() && !player.m_6144_()) {
            // Sent only to the clicking player, carrying the sign's current id, message and hidden
            // flag.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new OpenWipSignPacket(pos, sign.getNpcId(), sign.getMessage(), sign.isHidden()));
            return InteractionResult.CONSUME;
        }
        String msg = sign.getMessage();
        // An empty message shows nothing, but the click is still consumed.
        if (!msg.isEmpty()) {
            sp.m_5661_(Component.m_237113_(msg), true);
        }
        return InteractionResult.CONSUME;
    }
}
