package com.quadavik.legendarynpc.block;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.config.NpcDefinitionManager;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.registry.ModBlockEntities;
import com.quadavik.legendarynpc.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stored data for a WIP sign: targeted npcId, action-bar message, and server-side
 * tick logic that replaces the sign with an NPC once the nearest player within
 * [PLAYER_RADIUS] is neither in creative nor a spectator.
 */
public class WipSignBlockEntity extends BlockEntity {

    /** Ticks between proximity checks. */
    private static final int CHECK_INTERVAL = 40;
    /** Radius in which the nearest player is looked up. */
    private static final double PLAYER_RADIUS = 48.0;

    private String npcId = "";
    private String message = "";
    /**
     * The counter starts at CHECK_INTERVAL, so the first server tick checks at once (41 >= 40)
     * instead of waiting 40 ticks.
     */
    private int tickCounter = CHECK_INTERVAL;

    public WipSignBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WIP_SIGN.get(), pos, state);
    }

    public String getNpcId() { return npcId; }
    public String getMessage() { return message; }

    public boolean isHidden() {
        BlockState st = m_58900_();
        // A state without the HIDDEN property counts as visible.
        return st.m_61138_(WipSignBlock.HIDDEN) && st.m_61143_(WipSignBlock.HIDDEN);
    }

    /**
     * Sets data from the editor. Marks the block entity changed so the data persists, and
     * immediately toggles the HIDDEN blockstate property when it differs.
     */
    public void setData(String npcId, String message, boolean hidden) {
        // Trimming keeps stray spaces out of id resolution. A null id becomes empty, which
        // disables conversion.
        this.npcId = npcId == null ? "" : npcId.trim();
        this.message = message == null ? "" : message;
        if (f_58857_ != null) {
            BlockState st = m_58900_();
            // The state is rewritten only when HIDDEN exists and differs, which avoids a needless
            // block update.
            if (st.m_61138_(WipSignBlock.HIDDEN) && st.m_61143_(WipSignBlock.HIDDEN) != hidden) {
                f_58857_.m_7731_(m_58899_(), st.m_61124_(WipSignBlock.HIDDEN, hidden), 3);
            }
        }
        m_6596_();
        // This makes the next tick check at once with the edited data.
        tickCounter = CHECK_INTERVAL;
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        // After the reset to 0 the counter reaches 40 on the fortieth tick, so checks fire every
        // 40 ticks.
        if (++tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;
        // An empty id never converts, but the counter has already reset, so checks stay spaced
        // out.
        if (npcId.isEmpty()) return;

        Player nearest = level.m_45924_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
            pos.m_123343_() + 0.5, PLAYER_RADIUS, false);
        if (nearest == null) return;
        // Only the nearest player counts. A creative player standing closer masks a survival
        // player farther away, and nothing happens.
        if (nearest.m_7500_() || nearest.m_5833_()) return; // creative and spectator players don't trigger it

        // Skip when the id doesn't resolve to a known NPC.
        String resolved = NpcDefinitionManager.resolveSignId(npcId);
        if (resolved == null) return;

        convert(level, pos, resolved);
    }

    /**
     * Spawns the matching NPC entity at the sign's position and replaces the sign
     * block with air.
     */
    private void convert(ServerLevel level, BlockPos pos, String npcId) {
        NpcEntity npc = ModEntities.NPC.get().m_20615_(level);
        // When no entity can be made, the sign stays and the next check tries again.
        if (npc == null) {
            LegendaryNPC.LOG.warn("WIP sign at {} could not create an NPC entity", pos);
            return;
        }
        npc.setDefinitionId(npcId);
        // Random yaw for the spawned NPC.
        float yaw = level.m_213780_().m_188501_() * 360f;
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                    yaw, 0f);
        NpcDefinition def = NpcDefinitionManager.get(npcId);
        // Without a definition the NPC is still spawned, carrying only its id.
        if (def != null) {
            npc.applyDefinition(def);
        }
        // The sign is cleared before the NPC is added, which also drops this block entity. From
        // here on convert uses only its arguments.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        level.m_7967_(npc);
        LegendaryNPC.LOG.info("WIP sign at {} became NPC '{}'", pos, npcId);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("NpcId", npcId);
        tag.m_128359_("Message", message);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        npcId = tag.m_128461_("NpcId");
        message = tag.m_128461_("Message");
        // Loading resets the counter so a freshly loaded sign checks on its first tick.
        tickCounter = CHECK_INTERVAL;
    }
}
