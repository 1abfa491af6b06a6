package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.item.NpcMovingToolItem;
import com.quadavik.legendarynpc.network.DeleteNpcPacket;
import com.quadavik.legendarynpc.network.EditRoutePacket;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.network.OffsetNpcPacket;
import com.quadavik.legendarynpc.network.RotateNpcPacket;
import com.quadavik.legendarynpc.registry.ModSounds;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Client-side input/sound driver for the NPC moving tool.
 * <ul>
 *   <li><b>Attack held</b> (not crouching): sends a rotation every {@link #ROTATION_SEND_INTERVAL}
 *       ticks while a looping rotation sound plays.</li>
 *   <li><b>Crouch + attack</b>: raise the NPC; <b>crouch + use</b>: lower it. Each fires once per
 *       press.</li>
 *   <li><b>Delete key</b>: deletes the targeted NPC, or edits the route while in route mode.</li>
 * </ul>
 * Attack/use follow the key mappings; the delete key is read raw.
 */
@Mod.EventBusSubscriber(modid = "legendarynpc", value = Dist.CLIENT)
public final class NpcMovingToolClientEvents {

    /** Ticks accumulated while rotating; a rotation is sent every {@link #ROTATION_SEND_INTERVAL}. */
    private static int tickCounter = 0;
    /** Send one rotation every N ticks. */
    private static final int ROTATION_SEND_INTERVAL = 2;

    /** The currently looping rotation sound, or null when not rotating. */
    private static SoundInstance rotateLoop = null;

    /** Was crouch + attack held last tick? */
    private static boolean offsetUpActive = false;
    /** Was crouch + use held last tick? */
    private static boolean offsetDownActive = false;

    /** Was the delete key held last tick (edge-detects a single press)? */
    private static boolean deleteActive = false;

    /** Was the route-edit attack held (edge latch, separate from the rotation drag)? */
    private static boolean attackLatched = false;
    /** Was the route-edit use held (edge latch, separate from the rotation drag)? */
    private static boolean useLatched = false;

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player there is nothing to act on, so the input is left untouched.
        if (mc.f_91074_ == null) return;
        if (!(mc.f_91074_.m_21205_().m_41720_() instanceof NpcMovingToolItem)) return;

        // The tool never plays the attack swing.
        if (event.isAttack()) event.setSwingHand(false);

        // Outside route mode the attack/use are handled in the tick handler.
        if (!NpcRouteOverlay.isRouteMode()) return;

        int hovered = NpcRouteOverlay.hoveredPoint();

        if (event.isAttack()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            // attackLatched is cleared only in onClientTick once the attack key is up. A held
            // button therefore sends at most one route op per press.
            if (attackLatched) return;           // held — already handled this press
            attackLatched = true;
            if (hovered >= 0) {                  // only act when a point is actually targeted
                ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                        new EditRoutePacket((byte) 2, hovered));
                playRotateOnce();
            }
        } else if (event.isUseItem()) {
            // Later triggers of a held use stay canceled, even when the first press went through
            // because no point was hovered.
            if (useLatched) {                    // held — already handled, keep suppressing
                event.setSwingHand(false);
                event.setCanceled(true);
                return;
            }
            useLatched = true;
            if (hovered >= 0) {                  // only act when a point is actually targeted
                ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                        new EditRoutePacket((byte) 1, hovered));
                event.setSwingHand(false);
                event.setCanceled(true);
            }
            // No hovered point → the use goes through normally.
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so counters advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Re-arm each attack/use edge latch as soon as its button is released.
        if (!mc.f_91066_.f_92096_.m_90857_()) attackLatched = false;
        if (!mc.f_91066_.f_92095_.m_90857_()) useLatched = false;
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            // Losing the player, the world or the tool stops the loop; otherwise the looping sound
            // would keep playing.
            stopRotateLoop();
            return;
        }
        boolean screenOpen = mc.f_91080_ != null;   // a menu owns the input — gate gameplay keys

        ItemStack held = mc.f_91074_.m_21205_();
        if (!(held.m_41720_() instanceof NpcMovingToolItem)) {
            stopRotateLoop();
            return;
        }

        boolean crouching = mc.f_91074_.m_6144_();
        boolean leftHeld = mc.f_91066_.f_92096_.m_90857_();
        boolean rightHeld = mc.f_91066_.f_92095_.m_90857_();

        // ---- Route-editing mode ----
        if (NpcRouteOverlay.isRouteMode()) {
            // Clearing the offset edge flags means a crouch plus button still held when route mode
            // ends fires an offset on the first tick afterwards.
            stopRotateLoop();
            tickCounter = 0;
            offsetUpActive = false;
            offsetDownActive = false;
            // Delete key (261 = GLFW_KEY_DELETE): route op 3 when crouching, otherwise op 6.
            boolean del = InputConstants.m_84830_(mc.m_91268_().m_85439_(), 261);
            // deleteActive is shared with normal-mode delete, so a Delete key held across a mode
            // switch does not fire a second time.
            if (del && !deleteActive && !screenOpen) {
                ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                        new EditRoutePacket(crouching ? (byte) 3 : (byte) 6));
            }
            deleteActive = del;
            return;
        }

        // ---- Rotate (attack held, not crouching) ----
        if (leftHeld && !crouching) {
            tickCounter++;
            // With an interval of 2, rotations go out on held ticks 2, 4, 6 and so on; the first
            // tick of a drag sends nothing.
            if (tickCounter % ROTATION_SEND_INTERVAL == 0) {
                ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new RotateNpcPacket());
            }
        } else {
            tickCounter = 0; // require a full interval of continued drag before the next rotation
        }

        // The sound follows the same condition as the rotation sends; startRotateLoop does nothing
        // while a loop already plays.
        boolean rotating = leftHeld && !crouching;
        if (rotating) {
            startRotateLoop();
        } else {
            stopRotateLoop();
        }

        // ---- Vertical offset: crouch + attack raise / crouch + use lower ----
        // Single-shot on press; each direction is edge-detected independently.
        boolean offsetUp = crouching && leftHeld;
        // Crouch + attack never rotates because rotating requires not crouching, so the attack
        // drives only the raise.
        if (offsetUp && !offsetUpActive) {
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new OffsetNpcPacket(true));
            playRotateOnce();
        }
        offsetUpActive = offsetUp;

        boolean offsetDown = crouching && rightHeld;
        if (offsetDown && !offsetDownActive) {
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new OffsetNpcPacket(false));
            playRotateOnce();
        }
        offsetDownActive = offsetDown;

        // ---- Delete targeted NPC (Delete key; single press) ----
        // Ignored while a screen is open.
        boolean deletePressed = InputConstants.m_84830_(mc.m_91268_().m_85439_(), 261);
        // deleteActive still tracks the key while a screen is open, so closing the screen with
        // Delete held does not fire.
        if (deletePressed && !deleteActive && !screenOpen) {
            ModNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(), new DeleteNpcPacket());
        }
        deleteActive = deletePressed;
    }

    /** Plays the rotation sound as a one-shot. */
    private static void playRotateOnce() {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(ModSounds.ROTATE.get(), 1.0F, 1.0F));
    }

    /** Starts the looping rotation sound if it isn't already playing. */
    private static void startRotateLoop() {
        if (rotateLoop != null) return;
        // A looping, relative, attenuation-free instance.
        rotateLoop = new SimpleSoundInstance(
                ModSounds.ROTATE.get().m_11660_(),
                SoundSource.MASTER, 1.0F, 1.0F, RandomSource.m_216327_(), true,
                0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        Minecraft.m_91087_().m_91106_().m_120367_(rotateLoop);
    }

    /** Stops the looping rotation sound if it is playing. */
    private static void stopRotateLoop() {
        if (rotateLoop != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(rotateLoop);
            // Clearing the field lets the next startRotateLoop create a fresh instance.
            rotateLoop = null;
        }
    }

    private NpcMovingToolClientEvents() {}
}
