package com.quadavik.legendarynpc.event;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.item.NpcMovingToolItem;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.PlayUiSoundPacket;
import com.quadavik.legendarynpc.network.SelectNpcPacket;
import com.quadavik.legendarynpc.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wires the NPC Moving Tool into the world. Main hooks:
 *
 * <ul>
 *   <li>{@link PlayerInteractEvent.RightClickBlock} with the tool — teleports the
 *       selected NPC to the clicked position, or places route waypoints in
 *       route-edit mode. Cancelled so the block under the cursor doesn't
 *       actually handle the click.</li>
 *   <li>{@link PlayerInteractEvent.LeftClickBlock} with the tool — cancelled so
 *       a player posing an NPC can't accidentally break blocks.</li>
 *   <li>{@link AttackEntityEvent} with the tool — cancelled so the player
 *       can't attack an NPC with it.</li>
 *   <li>{@link EntityJoinLevelEvent} for {@link NpcEntity} — clears the
 *       glowing tag so NPCs don't join the level glowing.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "legendarynpc")
public final class NpcMovingToolEvents {
    private static final double OFFSET_STEP = 0.1;
    /** Tracks each player's currently-selected NPC UUID. */
    private static final Map<UUID, UUID> PLAYER_SELECTIONS = new HashMap<>();

    /**
     * Attribute modifier applied to the player when they start an NPC-posing
     * session. Stable UUID so an existing modifier can be replaced via
     * {@code removeModifier + addPermanentModifier}.
     */
    public static final UUID REACH_MODIFIER_UUID = UUID.fromString("b4c5d6e7-f8a9-0123-bc45-de67fa890123");

    /**
     * Adds 45.5 to BLOCK_REACH so the tool can reach NPCs far away. Added when
     * the player selects an NPC and removed on deselect/release.
     */
    private static final AttributeModifier REACH_MODIFIER = new AttributeModifier(
        REACH_MODIFIER_UUID,
        "npc_moving_tool_reach",
        45.5,
        AttributeModifier.Operation.ADDITION
    );


    /**
     * Makes npc this player's only selection. The order matters: the old pose is released before
     * the map entry is overwritten, and route editing ends before the new NPC's waypoints sync.
     */
    public static void select(Player player, NpcEntity npc) {
        // Release any previously posed NPC first so the previous selection's
        // posing flag is cleared before the new one takes over.
        clearPosing(player);
        // Overwrites any earlier entry, so each player holds at most one selection.
        PLAYER_SELECTIONS.put(player.m_20148_(), npc.m_20148_());
        npc.setPosing(true);
        sendSelection(player, npc);
        addReach(player);
        // Switching selections cancels any in-flight route edit and loads the
        // new NPC's saved waypoints into the editing session.
        if (player instanceof ServerPlayer sp) {
            NpcRouteEditing.onDeselect(sp);
            NpcRouteEditing.sync(sp, npc);
        }
        playUiSound(player, ModSounds.SELECT_NPC.get());
    }

    /**
     * Unflags the passed npc directly, not whatever the map held, then drops the map entry, the
     * client selection, the reach and the route session, and plays the unselect sound.
     */
    public static void deselect(Player player, NpcEntity npc) {
        npc.setPosing(false);
        PLAYER_SELECTIONS.remove(player.m_20148_());
        clearSelection(player);
        removeReach(player);
        if (player instanceof ServerPlayer sp) {
            NpcRouteEditing.onDeselect(sp);
            // Runs after onDeselect so the in-flight edit ends before the session is cleared.
            NpcRouteEditing.clear(sp);
        }
        playUiSound(player, ModSounds.UNSELECT_NPC.get());
    }

    /**
     * Re-sends the {@link SelectNpcPacket} for this player's current NPC
     * selection and syncs its routes. No-op when the player has nothing
     * selected or the selected entity isn't a loaded NPC.
     */
    public static void refreshSelection(ServerPlayer player) {
        UUID selected = PLAYER_SELECTIONS.get(player.m_20148_());
        if (selected == null) return;
        if (player.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(selected);
            if (entity instanceof NpcEntity npc) {
                sendSelection(player, npc);
                NpcRouteEditing.sync(player, npc);
            }
        }
    }

    /** Runs {@link #refreshSelection} for every online player. */
    public static void refreshSelections(MinecraftServer server) {
        // Skips walking the player list when no one has a selection.
        if (PLAYER_SELECTIONS.isEmpty()) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            refreshSelection(player);
        }
    }

    /**
     * Sends the {@link SelectNpcPacket} for the selected NPC, including its
     * roam anchor and radius (0 when not roaming).
     */
    private static void sendSelection(Player player, NpcEntity npc) {
        if (player instanceof ServerPlayer sp) {
            // The anchor is always sent; a radius of 0 tells the client the NPC isn't roaming.
            BlockPos anchor = npc.getRoamAnchor();
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new SelectNpcPacket(
                    npc.m_19879_(),
                    anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(),
                    npc.isRoaming() ? npc.getRoamRadius() : 0
                )
            );
        }
    }

    /** Sends the "no selection" {@link SelectNpcPacket} (id = -1) used by deselect/clear. */
    private static void clearSelection(Player player) {
        if (player instanceof ServerPlayer sp) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new SelectNpcPacket(-1));
        }
    }

    /** Marks the player's currently-selected NPC as no longer posed, if it still exists. */
    private static void clearPosing(Player player) {
        UUID selected = PLAYER_SELECTIONS.get(player.m_20148_());
        if (selected == null) return;
        if (player.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(selected);
            // If the NPC isn't loaded in the player's current level, its posing flag is left
            // unchanged.
            if (entity instanceof NpcEntity npc) npc.setPosing(false);
        }
    }

    /**
     * Releases the held NPC because the player's context changed (respawned,
     * changed dimension, stopped holding the tool): drops the posed flag,
     * clears the selection, strips the reach modifier and ends route editing.
     */
    private static void releaseSelection(Player player) {
        // Same steps as deselect but with no sound, and unflags through the map because the NPC
        // may no longer be at hand.
        clearPosing(player);
        PLAYER_SELECTIONS.remove(player.m_20148_());
        clearSelection(player);
        removeReach(player);
        if (player instanceof ServerPlayer sp) {
            NpcRouteEditing.onDeselect(sp);
            NpcRouteEditing.clear(sp);
        }
    }

    /** Sends {@link PlayUiSoundPacket} so the sound plays on the player's client. */
    private static void playUiSound(Player player, SoundEvent sound) {
        if (player instanceof ServerPlayer sp) {
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new PlayUiSoundPacket(ForgeRegistries.SOUND_EVENTS.getKey(sound))
            );
        }
    }

    /** Returns the UUID of the NPC this player is currently posing, or {@code null}. */
    public static UUID getSelected(Player player) {
        return PLAYER_SELECTIONS.get(player.m_20148_());
    }

    /** True when this player is currently posing the given NPC. */
    public static boolean isSelected(Player player, NpcEntity npc) {
        UUID sel = PLAYER_SELECTIONS.get(player.m_20148_());
        return sel != null && sel.equals(npc.m_20148_());
    }


    /**
     * Applies the extended block reach so the player can pose an NPC that's
     * far away. Idempotent: the modifier UUID is stable, so a player who
     * selects a fresh NPC while already holding an older one just replaces
     * the modifier instead of stacking it.
     */
    private static void addReach(Player player) {
        AttributeInstance attr = player.m_21051_(ForgeMod.BLOCK_REACH.get());
        if (attr == null) return;
        attr.m_22120_(REACH_MODIFIER_UUID);
        attr.m_22118_(REACH_MODIFIER);
        LegendaryNPC.LOG.info("[MovingTool] reach added, now={}", attr.m_22135_());
    }

    /** Strips the reach modifier if present. No-op if it wasn't added in the first place. */
    private static void removeReach(Player player) {
        AttributeInstance attr = player.m_21051_(ForgeMod.BLOCK_REACH.get());
        if (attr == null) return;
        attr.m_22120_(REACH_MODIFIER_UUID);
        LegendaryNPC.LOG.info("[MovingTool] reach removed, now={}", attr.m_22135_());
    }


    /** Releases the selection once the player no longer holds the tool in the main hand. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Server only, once per tick at END; players with no selection return early.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        if (!PLAYER_SELECTIONS.containsKey(player.m_20148_())) return;
        // Switching slots or holding the tool only in the offhand releases the selection.
        if (!(player.m_21205_().m_41720_() instanceof NpcMovingToolItem)) {
            releaseSelection(player);
            return;
        }
        // Periodic server->client route resync every 10 ticks.
        if (player.f_19797_ % 10 != 0) return;
        if (!(player instanceof ServerPlayer sp)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // If the NPC is unloaded, the sync is skipped but the selection is kept.
        Entity entity = level.m_8791_(PLAYER_SELECTIONS.get(player.m_20148_()));
        if (entity instanceof NpcEntity npc) {
            NpcRouteEditing.sync(sp, npc);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Same pose-flag release as releaseSelection(), but since the player
        // is logging out we drop tracking without the normal deselect packet.
        // Drop any in-flight route edit too.
        clearPosing(event.getEntity());
        PLAYER_SELECTIONS.remove(event.getEntity().m_20148_());
        removeReach(event.getEntity());
        NpcRouteEditing.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Server side only; the old NPC stays behind in the previous dimension.
        if (event.getEntity().m_9236_().m_5776_()) return;
        releaseSelection(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        releaseSelection(event.getEntity());
    }


    /** Clears the glowing tag on NPCs as they join a server level. */
    @SubscribeEvent
    public static void onNpcJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof NpcEntity npc) {
            // Clears the glowing tag only when it is set, so NPCs without it are untouched.
            if (npc.m_146886_()) npc.m_146915_(false);
        }
    }


    /**
     * Handles right-clicking a block with the moving tool. Teleports the
     * selected NPC directly to the clicked hit position.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Only a tool in the main hand counts; an offhand tool never reaches this handler's logic.
        if (!(player.m_21205_().m_41720_() instanceof NpcMovingToolItem)) return;

        // Route-edit mode reuses right-click for waypoint placement (sneak to
        // remove); it owns the input, so skip the teleport path entirely.
        boolean routeMode = player instanceof ServerPlayer sp && NpcRouteEditing.inRouteMode(sp);

        // Sneak-clicking outside route mode does nothing: the click is
        // swallowed with no teleport and no side effects.
        if (player.m_6144_() && !routeMode) {
            // Cancelled even with no selection.
            event.setCanceled(true);
            return;
        }

        UUID selectedId = PLAYER_SELECTIONS.get(player.m_20148_());
        if (selectedId == null) return; // event not cancelled → vanilla behaviour passes through

        if (!(player.m_9236_() instanceof ServerLevel sl)) return;
        Entity e = sl.m_8791_(selectedId);
        // If the selected NPC isn't loaded in this level, the click is not cancelled and behaves
        // as vanilla.
        if (!(e instanceof NpcEntity npc)) return;

        if (routeMode) {
            // Cancelled before the hand check so both hand events are swallowed while only the
            // main hand places.
            event.setCanceled(true);
            if (event.getHand() != InteractionHand.MAIN_HAND) return; // offhand duplicate of the same click
            NpcRouteEditing.placeFromClick(
                (ServerPlayer) player, npc, event.getHitVec().m_82450_(), player.m_6144_());
            return;
        }

        Vec3 hit = event.getHitVec().m_82450_();
        // Teleport, then reset the NPC's Y offset.
        npc.m_6021_(hit.f_82479_, hit.f_82480_, hit.f_82481_);
        npc.resetYOffset();
        // Re-anchor roaming so it patrols around where the NPC now stands.
        npc.reanchorRoam();
        // Refresh the selection so the client sees the new roam anchor.
        sendSelection(player, npc);

        // Cancelled only after the move succeeds; the early returns above leave the click alone.
        event.setCanceled(true);
        playUiSound(player, ModSounds.TELEPORT.get());
        // The tool acts at a distance, so an action-bar line confirms the
        // click registered.
        player.m_5661_(
            Component.m_237113_("NPC moved.").m_130940_(ChatFormatting.GREEN),
            true
        );
    }


    /** Stops the player from attacking an NPC with the moving tool. */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().m_5776_()) return;
        // Only NPC targets are protected; other entities can still be hit with the tool.
        if (!(event.getTarget() instanceof NpcEntity npc)) return;
        if (!(player.m_21205_().m_41720_() instanceof NpcMovingToolItem)) return;
        event.setCanceled(true);
    }

    /**
     * Cancels left-clicks on blocks while the moving tool is held and the
     * player is posing an NPC. Prevents accidental block-breaking.
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // No side check here, unlike the other handlers; it cancels only when this side's map
        // holds the player.
        Player player = event.getEntity();
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof NpcMovingToolItem)) return;
        // Without a selection, the tool breaks blocks normally.
        if (!PLAYER_SELECTIONS.containsKey(player.m_20148_())) return;
        event.setCanceled(true);
    }

    private NpcMovingToolEvents() {}
}
