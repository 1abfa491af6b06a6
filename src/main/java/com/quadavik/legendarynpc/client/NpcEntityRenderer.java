package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.LegendaryNPC;
import com.quadavik.legendarynpc.config.NpcDefinition;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;

/**
 * Renders an {@link NpcEntity} as a player-skinned humanoid by default, or as
 * any other entity's model when the definition names one.
 *
 * <p>When {@code appearance.model} names another entity type, a cached
 * <em>proxy</em> entity of that type is created per NPC, the NPC's position,
 * rotation and animation state are mirrored onto it every frame, and the draw
 * call is delegated to the proxy's own renderer.
 */
public class NpcEntityRenderer extends MobRenderer<NpcEntity, PlayerModel<NpcEntity>> {

    @Override
    public boolean m_5523_(@NotNull NpcEntity entity, Frustum frustum,
                           double camX, double camY, double camZ) {
        // The box is grown by 1.0 on every side. A scaled model or the marker drawn above the NPC
        // then stays drawn while the box itself is just outside the view.
        return super.m_5523_(entity, frustum, camX, camY, camZ)
                || frustum.m_113029_(entity.m_20191_().m_82400_(1.0D));
    }

    private static final ResourceLocation VILLAGER_TEXTURE =
            new ResourceLocation("minecraft", "textures/entity/villager/villager.png");

    /** Minecraft's own green nametag text. */
    private static final int TITLE_COLOR = 0x55FF55;

    /** Lift of the name/title group above the nameplate attachment point. */
    private static final float GROUP_LIFT = 0.3F;

    /** Spacing between the name and title lines, at the 0.025 text scale. */
    private static final float LINE = 10.0F;
    /** Scale of the quest marker model. */
    private static final float MODEL_SCALE = 0.6F;

    /** Extra gap between the NPC and its quest marker. */
    private static final float MARKER_LIFT = 0.25F;
    /** Small gap between the name line and the marker when a name shows. */
    private static final float MARKER_LIFT_NAME = 0.15F;
    /** Extra clearance for an NPC title line above the marker. */
    private static final float MARKER_LIFT_TITLE = 0.35F;
    /** Vertical bob amplitude and speed of the marker. */
    private static final float MARKER_BOB_AMPLITUDE = 0.05F;
    private static final float MARKER_BOB_SPEED = 0.12F;
    /** Marker spin rate in degrees per tick. */
    private static final float MARKER_SPIN_DEG_PER_TICK = 7.0F;

    /** See-through alpha for the spectator/creative NPC ghost. */
    private static final float GHOST_ALPHA = 0.35F;

    /** Full-bright packed light used for the quest marker. */
    private static final int FULL_BRIGHT = 0xF000F0;

    /** Per-NPC cached proxy + the model id / appearance nbt it was built for.
     *  The nbt is part of the key so editing it rebuilds the proxy instead of
     *  keeping the old one. */
    private static final class Delegate {
        Entity proxy;
        String model;
        String nbt = "";
        // Animation last triggered on the proxy; a change triggers it again.
        String lastAnimation;
        // Set once the donor renderer ran without throwing; animations are only
        // triggered after that.
        boolean rendered = false;
        // True after the donor renderer threw; the vanilla model is drawn instead
        // until RENDER_RETRY_TICKS have passed since renderFailTick.
        boolean renderFailed = false;
        int renderFailTick = 0;
        // Restart generation this delegate last reacted to (see restartGeneration).
        int restartSeen = 0;
        // Remaining re-triggers after the animation is first set, after a restart
        // or after a controller reset, so a trigger sent before the controller is
        // live doesn't get dropped.
        int pendingRetries = 0;
        // Entity age the playing-check last ran at; dedupes it to once per tick.
        int lastWatchdogTick = -1;
        // Cached reflective handles into the proxy's animation controller; null
        // when the controller can't be resolved.
        Object animController;
        Method animPlaying;
        String animControllerName;
        // Entity age when the donor renderer first ran; -1 until then.
        int firstRenderTick = -1;
        // Last age the controller-health check ran at, whether its one-time state
        // line has been logged, and how many resets it has done in a row.
        int lastHealthTick = -1;
        boolean healthLogged = false;
        int controllerResets = 0;
        // Entity age the walk positions were last stepped at; -1 until the first one.
        int lastWalkTick = -1;
        // Age the walk speed was last applied at, so it is only applied once per tick.
        int walkTickApplied = -1;
        // Walk speed derived from how far the NPC moved this tick.
        float walkSpeed = 0f;
        // Consecutive ticks the NPC has not moved; the walkAnimation is used while
        // this is below STILL_TICKS_TO_STOP. Starts there so a never-moving NPC
        // shows its normal animation right away.
        int stillTicks = STILL_TICKS_TO_STOP;
        // Previous + current NPC positions, used for the walk speed and as the
        // proxy's interpolation endpoints.
        boolean posSeeded = false;
        double prevX, prevY, prevZ;
        double curX, curY, curZ;
    }

    /**
     * Keys are held weakly, so an NPC's delegate and proxy go away once nothing else references
     * the NPC.
     */
    private final Map<NpcEntity, Delegate> delegates =
            new WeakHashMap<>();

    /** Base model for wide-armed NPCs (the renderer's own model) and the slim
     * (Alex) variant. */
    private final net.minecraft.client.model.PlayerModel<NpcEntity> wideModel;
    private final net.minecraft.client.model.PlayerModel<NpcEntity> slimModel =
            new PosedPlayerModel(vanillaPlayerRoot(true), true);

    /** The player model root, baked directly from the vanilla mesh definition. */
    private static net.minecraft.client.model.geom.ModelPart vanillaPlayerRoot(boolean slim) {
        var mesh = net.minecraft.client.model.PlayerModel.m_170825_(
                net.minecraft.client.model.geom.builders.CubeDeformation.f_171458_, slim);
        return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 64, 64)
                .m_171564_();
    }

    public NpcEntityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PosedPlayerModel(vanillaPlayerRoot(false), false),
                0.5F);
        this.wideModel = this.m_7200_();

        // Worn-armor and held-item layers.
        this.m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)),
                new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171165_)),
                ctx.m_266367_()));
        this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
    }

    // Bumps whenever the game is unpaused or regains focus. A donor animation
    // triggered meanwhile may not take, so the resume lets us re-assert it.
    private static int restartGeneration = 1;
    private static boolean lastPaused = false;
    private static boolean lastFocused = true;

    /** Walk speed above which the NPC counts as moving. */
    private static final float MOVING_THRESHOLD = 0.02F;
    /** Consecutive still ticks before the walkAnimation stops being used. */
    private static final int STILL_TICKS_TO_STOP = 3;

    /** Retry budget after the animation is first set, after a restart or after
     * a controller reset. */
    private static final int ANIMATION_RETRIES = 10;
    /** When the controller's playing state can't be read, the animation is
     * re-triggered only on ticks that are a multiple of this. */
    private static final int WATCHDOG_FALLBACK_INTERVAL = 40;

    /** Ticks after the first donor render before the controller-health check starts. */
    private static final int CONTROLLER_HEALTH_DELAY = 5;
    /** How often the health check runs after its delay. */
    private static final int CONTROLLER_HEALTH_INTERVAL = 20;
    /** Consecutive resets after which the health check stops restarting the controller. */
    private static final int CONTROLLER_MAX_RESETS = 2;

    /** Ticks the vanilla model is drawn after the donor renderer threw, before
     * the donor renderer is tried again. */
    private static final int RENDER_RETRY_TICKS = 100;

    /** Detect a pause/focus resume and bump the restart generation. */
    private static void trackPauseAndFocus() {
        Minecraft mc = Minecraft.m_91087_();
        boolean paused = mc.m_91104_();
        boolean focused = mc.m_91302_();
        // Only the transitions from paused to unpaused and from unfocused to focused bump the
        // generation. This runs for every NPC drawn, but each resume is counted once.
        if ((lastPaused && !paused) || (!lastFocused && focused)) {
            restartGeneration++;
        }
        lastPaused = paused;
        lastFocused = focused;
    }

    /**
     * Draws the NPC (scaled by its appearance scale) and its quest marker.
     */
    @Override
    public void m_7392_(@NotNull NpcEntity entity, float entityYaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffer,
                        int packedLight) {
        trackPauseAndFocus();
        // An NPC that is invisible, defined invisible or hidden for this viewer
        // is drawn as a see-through ghost for creative/spectator viewers and not
        // at all for everyone else.
        boolean wasInvisible = entity.m_20145_();
        boolean ghost = wasInvisible || definitionInvisible(entity)
                || QuestMarkerClient.isHiddenForViewer(entity.m_19879_());
        if (ghost && !seeInvisible()) {
            // only creative/spectator viewers see the ghost version
            return;
        }

        // One renderer instance serves every NPC, so the arm variant is picked again before each
        // NPC is drawn.
        f_115290_ = useSlim(entity) ? slimModel : wideModel;

        // Clearing invisibility lets the model draw at all, and the ghost buffer supplies the
        // transparency. The finally block restores the flag even when drawing throws.
        if (wasInvisible) entity.m_6842_(false);
        float scale = modelScale(entity);
        MultiBufferSource body = ghost
                ? GhostBufferSource.wrap(buffer, GHOST_ALPHA, ghostTextures(entity))
                : buffer;
        try {
            // The uniform scale is applied only when it differs from 1.0. After modelScale's
            // clamp, a scale of 0 is drawn at 0.05 and 25 at 10.
            if (scale != 1.0F) {
                pose.m_85836_();
                pose.m_85841_(scale, scale, scale);
                renderModel(entity, entityYaw, partialTick, pose, body, packedLight);
                pose.m_85849_();
            } else {
                renderModel(entity, entityYaw, partialTick, pose, body, packedLight);
            }

            // The marker uses the unwrapped buffer, so it stays opaque even when the NPC is drawn
            // as a ghost. It is drawn outside the scaled block, so appearance.scale doesn't resize
            // or move it.
            renderQuestMarker(entity, pose, buffer);
        } finally {
            if (wasInvisible) entity.m_6842_(true);
        }
    }

    /** {@code true} when the NPC's definition marks it invisible. */
    private static boolean definitionInvisible(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        return def != null && def.attributes != null && def.attributes.invisible;
    }

    /** Textures the ghost buffer should make see-through: this renderer's skin,
     * the block atlas, the custom skin and the donor proxy's own texture. */
    private ResourceLocation[] ghostTextures(NpcEntity entity) {
        java.util.List<ResourceLocation> out = new java.util.ArrayList<>();
        // Each texture lookup is guarded on its own, so one renderer that fails to report its
        // texture doesn't stop the others from being made see-through.
        try { out.add(m_5478_(entity)); } catch (Throwable ignored) {}
        out.add(InventoryMenu.f_39692_);
        ResourceLocation custom = customSkin(entity);
        if (custom != null) out.add(custom);
        Delegate del = delegates.get(entity);
        if (del != null && del.proxy != null) {
            try {
                net.minecraft.client.renderer.entity.EntityRenderer<? super Entity> r =
                        f_114476_.m_114382_(del.proxy);
                out.add(r.m_5478_(del.proxy));
            } catch (Throwable ignored) {}
        }
        return out.toArray(new ResourceLocation[0]);
    }

    private void renderModel(@NotNull NpcEntity entity, float entityYaw, float partialTick,
                             @NotNull PoseStack pose, @NotNull MultiBufferSource buffer,
                             int packedLight) {
        String model = modelId(entity);

        // A preview override of "" also selects the player model, since an empty id takes this
        // path.
        if (model == null || model.isEmpty() || model.equals("minecraft:player")) {
            // Default path -- the player model.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
            return;
        }

        Delegate del = resolveDelegate(entity, model);
        if (del == null || del.proxy == null) {
            // Couldn't create that entity type (bad id / mod not loaded) -- fall
            // back to the player model.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
            return;
        }

        Entity proxy = del.proxy;
        // The failure window is measured in entity ticks. A failure at age 200 draws the player
        // model until age 299, and the donor is tried again at 300. The ">=" check means an age
        // lower than the failure tick ends the window at once, so a reset age can't hold the
        // fallback for a long time.
        if (del.renderFailed
                && entity.f_19797_ - del.renderFailTick < RENDER_RETRY_TICKS
                && entity.f_19797_ >= del.renderFailTick) {
            // Donor renderer threw recently -- draw the player model until the retry.
            super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
            return;
        }
        syncDelegate(entity, del);
        triggerAnimationIfNeeded(entity, del);

        try {
            EntityRenderer<? super Entity> renderer = f_114476_.m_114382_(proxy);
            MultiBufferSource target = buffer;
            ResourceLocation custom = customSkin(entity);
            if (custom != null) {
                // Swap the donor's texture for the appearance skin.
                target = SkinSwapBufferSource.wrap(buffer, renderer.m_5478_(proxy), custom);
            }
            // Hand the donor a fresh PoseStack carrying the NPC's current transform.
            PoseStack local = new PoseStack();
            // Copying both matrices into a new stack gives the donor its own stack with the same
            // transform, and the caller's pose stays as it was.
            local.m_85850_().m_252922_().mul(pose.m_85850_().m_252922_());
            local.m_85850_().m_252943_().mul(pose.m_85850_().m_252943_());
            renderer.m_7392_(proxy, entityYaw, partialTick, local, target, packedLight);
            del.rendered = true;
            del.renderFailed = false;
            if (del.firstRenderTick < 0) del.firstRenderTick = entity.f_19797_;
        } catch (Throwable t) {
            // The warning is logged only at the start of a run of failures. renderFailed stays set
            // through the fallback window and is cleared only by a donor render that succeeds, so
            // a retry that throws again stays quiet.
            if (!del.renderFailed) {
                LegendaryNPC.LOG.warn("Donor model {} failed to render for npc {} (check appearance nbt): {}",
                        model, entity.getDefinitionId(), t.toString());
            }
            del.renderFailed = true;
            del.renderFailTick = entity.f_19797_;
            super.m_7392_(entity, entityYaw, partialTick, pose, buffer, packedLight);
            return;
        }

        // The donor path doesn't go through super, so the NPC's own nameplate is requested here.
        if (this.m_6512_(entity)) {
            this.m_7649_(entity, entity.m_5446_(), pose, buffer, packedLight);
        }
    }

    /** {@code true} when the local viewer is in creative or spectator mode. */
    private static boolean seeInvisible() {
        LocalPlayer viewer = Minecraft.m_91087_().f_91074_;
        return viewer != null && (viewer.m_7500_() || viewer.m_5833_());
    }

    /** A cached proxy for the definition's model, rebuilt when the model id or
     * the appearance {@code nbt} changes. */
    private Delegate resolveDelegate(NpcEntity entity, String model) {
        String nbt = modelNbt(entity);
        Delegate del = delegates.get(entity);
        // A delegate is reused only when the model id, the trimmed nbt and a live proxy all match.
        // Anything else builds a fresh Delegate, so every retry, health and walk counter starts
        // over. A delegate whose proxy is null is never reused, so the type lookup runs again on
        // the next call.
        if (del != null && model.equals(del.model) && nbt.equals(del.nbt) && del.proxy != null) {
            return del;
        }
        del = new Delegate();
        del.model = model;
        del.nbt = nbt;
        // A freshly built proxy needs its animation triggered again.
        del.lastAnimation = null;
        try {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(model));
            if (type != null) {
                del.proxy = type.m_20615_(entity.m_9236_());
                applyModelNbt(del.proxy, nbt);
            }
        } catch (Throwable t) {
            del.proxy = null;
        }
        delegates.put(entity, del);
        return del;
    }

    /**
     * The custom skin for this NPC from {@link SkinCache}, or null when it has none
     * (or it isn't available).
     */
    private static ResourceLocation customSkin(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        if (def == null || def.appearance.skin == null || def.appearance.skin.isEmpty()) {
            return null;
        }
        return SkinCache.getOrNull(entity.getDefinitionId(), def.appearance.skin);
    }

    /**
     * Whether to use the slim (Alex) arms: a preview override ({@link NpcPreview#slim})
     * wins over the definition's value.
     */
    private static boolean useSlim(NpcEntity entity) {
        // A null override means no preview is active, so the definition's slim flag applies.
        Boolean override = com.quadavik.legendarynpc.client.NpcPreview.slim(entity);
        if (override != null) return override;
        NpcDefinition def = entity.definition();
        return def != null && def.appearance != null && def.appearance.slim;
    }

    /** The per-NPC render scale ({@code appearance.scale}), clamped to 0.05..10.
     * 1.0 = unchanged. */
    private static float modelScale(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        if (def == null || def.appearance == null) return 1.0F;
        return (float) Math.max(0.05D, Math.min(10.0D, def.appearance.scale));
    }

    /** The trimmed SNBT applied to the proxy entity, or "" for none. */
    private static String modelNbt(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        return (def == null || def.appearance.nbt == null) ? "" : def.appearance.nbt.trim();
    }

    /**
     * Apply the definition's SNBT to the proxy: merge the tags into its full save
     * data and load it back, then call any matching public {@code set<Key>} setter
     * for each top-level key. Errors are logged and skipped.
     */
    private static void applyModelNbt(Entity proxy, String snbt) {
        if (proxy == null || snbt.isEmpty()) return;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.TagParser.m_129359_(snbt);
            // The proxy's own saved data is the base, so fields not named in the SNBT keep their
            // current values when the merged tag is loaded back.
            net.minecraft.nbt.CompoundTag full = proxy.m_20240_(new net.minecraft.nbt.CompoundTag());
            full.m_128391_(tag);
            proxy.m_20258_(full);
            applySetters(proxy, tag);
        } catch (Exception e) {
            LegendaryNPC.LOG.warn("Invalid appearance nbt '{}': {}", snbt, e.getMessage());
        }
    }

    /** For each top-level numeric/string key call a public one-argument
     * {@code set<Key>} setter whose parameter type fits. Setters declared by
     * net.minecraft classes are skipped; the nbt merge above covers those. */
    private static void applySetters(Entity proxy, net.minecraft.nbt.CompoundTag tag) {
        for (String key : tag.m_128431_()) {
            net.minecraft.nbt.Tag value = tag.m_128423_(key);
            if (!(value instanceof net.minecraft.nbt.NumericTag)
                    && !(value instanceof net.minecraft.nbt.StringTag)) continue;
            // The setter name is "set" plus the key exactly as written, so the key's case must
            // match the method's. For example, Variant:3 calls setVariant(3), and variant:3 finds
            // nothing.
            String name = "set" + key;
            for (java.lang.reflect.Method m : proxy.getClass().getMethods()) {
                if (!m.getName().equals(name)) continue;
                if (m.getParameterCount() != 1) continue;
                if (m.getDeclaringClass().getName().startsWith("net.minecraft.")) continue;
                Class<?> type = m.getParameterTypes()[0];
                Object arg = coerce(value, type);
                if (arg == null) continue;
                try {
                    m.invoke(proxy, arg);
                } catch (Exception e) {
                    LegendaryNPC.LOG.warn("appearance nbt: {} failed on {}: {}",
                            name, proxy.m_6095_(), e.getMessage());
                }
                // Only the first setter with that name whose parameter type can be coerced is
                // called. The loop stops there even if the call threw.
                break;
            }
        }
    }

    /** Coerce an NBT tag to the setter's parameter type, or null if unsupported. */
    private static Object coerce(net.minecraft.nbt.Tag value, Class<?> type) {
        if (value instanceof net.minecraft.nbt.StringTag str) {
            return type == String.class ? str.m_7916_() : null;
        }
        net.minecraft.nbt.NumericTag num = (net.minecraft.nbt.NumericTag) value;
        // A boolean comes from a numeric tag being nonzero, so 1b gives true and 0b gives false. A
        // string tag fits only a String parameter.
        if (type == boolean.class || type == Boolean.class) return num.m_7063_() != 0;
        if (type == int.class || type == Integer.class) return num.m_7047_();
        if (type == float.class || type == Float.class) return num.m_7057_();
        if (type == double.class || type == Double.class) return num.m_7061_();
        if (type == long.class || type == Long.class) return num.m_7046_();
        if (type == byte.class || type == Byte.class) return num.m_7063_();
        if (type == short.class || type == Short.class) return num.m_7053_();
        return null;
    }

    /** The trimmed {@code walkAnimation} name for this NPC, or "" for none. */
    private static String walkAnimationName(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        return (def == null || def.appearance == null || def.appearance.walkAnimation == null)
                ? "" : def.appearance.walkAnimation.trim();
    }

    /**
     * (Re)trigger the NPC's animation on the proxy's animation controller: the
     * walkAnimation while the NPC is moving, otherwise the entity's animation.
     * Triggers on a change, during the retry budget, and whenever the controller
     * reports the triggered animation is no longer playing.
     */
    private void triggerAnimationIfNeeded(NpcEntity entity, Delegate del) {
        if (!del.rendered) return; // nothing to animate while the donor hasn't rendered yet.
        String anim = entity.getAnimation();
        String walk = walkAnimationName(entity);
        // The walk animation replaces the normal one while stillTicks is under
        // STILL_TICKS_TO_STOP. It keeps playing for three still ticks after the NPC stops, so
        // short pauses between steps don't flicker between the two animations.
        if (!walk.isEmpty() && (del.stillTicks < STILL_TICKS_TO_STOP)) anim = walk;
        if (anim == null || anim.isEmpty()) return;
        String controller = entity.getAnimationController();
        checkControllerHealth(entity, del, controller, anim);
        // Once per restart generation: if the animation isn't playing after a
        // resume, re-assert it.
        if (del.restartSeen != restartGeneration) {
            del.restartSeen = restartGeneration;
            del.controllerResets = 0;
            if (del.lastAnimation != null && !Minecraft.m_91087_().m_91104_()
                    && Boolean.FALSE.equals(triggeredAnimationPlaying(del, controller))) {
                del.pendingRetries = ANIMATION_RETRIES;
                // When the full restart works, this call skips the normal trigger. The budget set
                // just above is still there for the calls that follow.
                if (restartTriggered(del, controller, anim)) return;
            }
        }
        boolean changed = !anim.equals(del.lastAnimation);
        if (changed) {
            // New animation -- always trigger it and refresh the retry budget.
            del.lastAnimation = anim;
            del.pendingRetries = ANIMATION_RETRIES;
            del.controllerResets = 0;
        } else if (del.pendingRetries <= 0) {
            // Same animation and no retries left: check at most once per tick and
            // only re-trigger when it is no longer playing.
            if (del.lastWatchdogTick == entity.f_19797_) return;
            del.lastWatchdogTick = entity.f_19797_;
            Boolean playing = triggeredAnimationPlaying(del, controller);
            // A null result means the controller or its playing flag couldn't be resolved. With
            // WATCHDOG_FALLBACK_INTERVAL at 40, the animation is then re-sent only on ages 0, 40,
            // 80, and so on.
            if (playing == null) {
                // Playing state unknown: re-trigger only occasionally.
                if (entity.f_19797_ % WATCHDOG_FALLBACK_INTERVAL != 0) return;
            } else if (playing) {
                return;
            }
        }
        // Retry budget worked through: a new animation sets pendingRetries to 10, and this call
        // uses one and triggers. The next nine calls trigger while the budget counts down to 0, so
        // there are 10 triggers in all. These calls come per frame, not per tick. After that, the
        // watchdog branch above decides.
        if (del.pendingRetries > 0) del.pendingRetries--;
        Method trigger = triggerMethod(del.proxy.getClass());
        if (trigger == null) return;
        try {
            trigger.invoke(del.proxy, controller, anim);
        } catch (Throwable ignored) {
        }
    }

    /** Resolved-per-class trigger method, cached (negative-cached as null). */
    private static final Map<Class<?>, Method> ANIM_TRIGGER = new HashMap<>();

    /** Resolved-per-class restart methods (see {@link #controllerRestartMethods}):
     * {tryTriggerAnimation, getTriggeredAnimation, forceAnimationReset, setAnimation}.
     * Cached, negative-cached as null. */
    private static final Map<Class<?>, Method[]> CONTROLLER_RESTART = new HashMap<>();

    private static Method[] controllerRestartMethods(Class<?> cls) {
        // These per-class caches store null when a lookup failed. containsKey, not get, decides
        // whether a lookup has already happened, so a class without the method isn't reflected on
        // again every frame.
        if (CONTROLLER_RESTART.containsKey(cls)) return CONTROLLER_RESTART.get(cls);
        Method[] m = null;
        try {
            Method t = cls.getMethod("tryTriggerAnimation", String.class);
            Method g = cls.getMethod("getTriggeredAnimation");
            Method r = cls.getMethod("forceAnimationReset");
            // setAnimation is looked up with getTriggeredAnimation's return type as its parameter.
            // This lets the raw triggered animation be passed straight back in restartTriggered.
            Method s = cls.getMethod("setAnimation", g.getReturnType());
            m = new Method[]{t, g, r, s};
        } catch (Throwable ignored) {
        }
        CONTROLLER_RESTART.put(cls, m);
        return m;
    }

    /** Re-trigger on the live controller via {@code tryTriggerAnimation}; only if
     * that succeeds and a triggered animation is present, reset the controller and
     * set that animation as current. Returns true on full success. */
    private static boolean restartTriggered(Delegate del, String controllerName, String anim) {
        Object controller = resolveController(del, controllerName);
        if (controller == null) return false;
        Method[] m = controllerRestartMethods(controller.getClass());
        if (m == null) return false;
        try {
            Object ok = m[0].invoke(controller, anim);
            if (!(ok instanceof Boolean b) || !b) return false;
            Object raw = m[1].invoke(controller);
            if (raw == null) return false;
            m[2].invoke(controller); // forceAnimationReset
            m[3].invoke(controller, raw); // setAnimation
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The proxy class's public {@code triggerAnim(String, String)}, cached per
     * class; null when absent. */
    private static Method triggerMethod(Class<?> cls) {
        if (ANIM_TRIGGER.containsKey(cls)) return ANIM_TRIGGER.get(cls);
        Method m = null;
        try {
            m = cls.getMethod("triggerAnim", String.class, String.class);
        } catch (Throwable ignored) {
        }
        ANIM_TRIGGER.put(cls, m);
        return m;
    }

    // Reflective lookup chain to a proxy's named animation controller:
    // getAnimatableInstanceCache -> getManagerForId(proxy id) ->
    // getAnimationControllers, plus the controller's isPlayingTriggeredAnimation.
    // Resolved per class and negative-cached as null.
    private static final Map<Class<?>, Method[]> ANIM_PROBES = new HashMap<>();
    private static final Map<Class<?>, Method> ANIM_PLAYING = new HashMap<>();

    private static Method[] animProbes(Class<?> cls) {
        if (ANIM_PROBES.containsKey(cls)) return ANIM_PROBES.get(cls);
        Method[] probes = null;
        try {
            Method cache = cls.getMethod("getAnimatableInstanceCache");
            Method manager = cache.getReturnType().getMethod("getManagerForId", long.class);
            Method controllers = manager.getReturnType().getMethod("getAnimationControllers");
            probes = new Method[]{cache, manager, controllers};
        } catch (Throwable ignored) {
        }
        ANIM_PROBES.put(cls, probes);
        return probes;
    }

    private static Method animPlayingMethod(Class<?> cls) {
        if (ANIM_PLAYING.containsKey(cls)) return ANIM_PLAYING.get(cls);
        Method m = null;
        try {
            m = cls.getMethod("isPlayingTriggeredAnimation");
        } catch (Throwable ignored) {
        }
        ANIM_PLAYING.put(cls, m);
        return m;
    }

    /** Resolve (and cache on the delegate) the named controller, or null when
     * not resolvable. */
    private static Object resolveController(Delegate del, String controllerName) {
        try {
            // Re-resolve only when nothing is cached or the controller name changed.
            if (del.animController == null || !controllerName.equals(del.animControllerName)) {
                del.animController = null;
                del.animPlaying = null;
                del.animControllerName = controllerName;
                Method[] probes = animProbes(del.proxy.getClass());
                if (probes == null) return null;
                Object cache = probes[0].invoke(del.proxy);
                if (cache == null) return null;
                // The animation manager is looked up by the proxy's own entity id, widened to
                // long.
                Object manager = probes[1].invoke(cache, (long) del.proxy.m_19879_());
                if (manager == null) return null;
                Object controllers = probes[2].invoke(manager);
                if (!(controllers instanceof Map<?, ?> map)) return null;
                Object controller = map.get(controllerName);
                if (controller == null) return null;
                del.animController = controller;
                del.animPlaying = animPlayingMethod(controller.getClass());
            }
            return del.animController;
        } catch (Throwable ignored) {
            del.animController = null;
            del.animPlaying = null;
            return null;
        }
    }

    /** Whether a triggered animation is still playing on the named controller,
     * or null when the controller or its flag can't be resolved. */
    private static Boolean triggeredAnimationPlaying(Delegate del, String controllerName) {
        Object controller = resolveController(del, controllerName);
        if (controller == null) return null;
        Method m = del.animPlaying;
        if (m == null) return null;
        try {
            Object r = m.invoke(controller);
            return r instanceof Boolean b ? b : null;
        } catch (Throwable ignored) {
            // A failed call on the playing flag drops the cached controller, so a controller that
            // was swapped out is looked up again next time.
            del.animController = null;
            del.animPlaying = null;
            return null;
        }
    }

    // Reflective {getAnimationState, getCurrentAnimation, forceAnimationReset} of a
    // controller class for the health check; null per class when absent, so such a
    // controller skips the check.
    private static final Map<Class<?>, Method[]> CONTROLLER_STATE = new HashMap<>();

    private static Method[] controllerStateMethods(Class<?> cls) {
        if (CONTROLLER_STATE.containsKey(cls)) return CONTROLLER_STATE.get(cls);
        Method[] m = null;
        try {
            Method st = cls.getMethod("getAnimationState");
            Method ca = cls.getMethod("getCurrentAnimation");
            Method rs = cls.getMethod("forceAnimationReset");
            m = new Method[]{st, ca, rs};
        } catch (Throwable ignored) {
        }
        CONTROLLER_STATE.put(cls, m);
        return m;
    }

    // Name of the controller's current animation via animation().name(), or the
    // object's string form when those accessors are missing.
    private static String currentAnimationName(Object ca) {
        // "null" stands in for a missing current animation, so the log line still prints.
        if (ca == null) return "null";
        try {
            Object animation = ca.getClass().getMethod("animation").invoke(ca);
            if (animation == null) return "null";
            Object name = animation.getClass().getMethod("name").invoke(animation);
            return String.valueOf(name);
        } catch (Throwable t) {
            return String.valueOf(ca);
        }
    }

    /** Shortly after the first donor render and then periodically, read the
     * controller's state (logging it once) and, if it isn't running the wanted
     * animation, restart it onto that animation -- at most CONTROLLER_MAX_RESETS
     * times in a row. */
    private static void checkControllerHealth(NpcEntity entity, Delegate del,
                                              String controllerName, String anim) {
        if (del.firstRenderTick < 0) return; // donor hasn't rendered yet.
        int age = entity.f_19797_ - del.firstRenderTick;
        if (age < CONTROLLER_HEALTH_DELAY) return;
        // First check at the delay, then every interval; once per entity tick.
        if (age != CONTROLLER_HEALTH_DELAY && age % CONTROLLER_HEALTH_INTERVAL != 0) return;
        if (del.lastHealthTick == entity.f_19797_) return;
        del.lastHealthTick = entity.f_19797_;

        Object controller = resolveController(del, controllerName);
        if (controller == null) return;
        Method[] m = controllerStateMethods(controller.getClass());
        if (m == null) return;
        try {
            Object state = m[0].invoke(controller);
            String cur = currentAnimationName(m[1].invoke(controller));
            // A null state reads as "", which counts as not running.
            String st = state == null ? "" : state.toString();
            // RUNNING/TRANSITIONING/PAUSED are live states.
            boolean running = "RUNNING".equals(st) || "TRANSITIONING".equals(st) || "PAUSED".equals(st);
            // Healthy when live and on the wanted (or the triggered) animation.
            boolean healthy = running
                    && (anim.equals(cur) || triggeredIsCurrent(controller));

            if (!del.healthLogged) {
                del.healthLogged = true;
                LegendaryNPC.LOG.info("NPC {} controller '{}' at +{}t: state={} current={} wanted={}",
                        entity.getDefinitionId(), controllerName, age, state, cur, anim);
            }
            if (healthy) {
                del.controllerResets = 0;
                return;
            }
            // After two resets in a row the check only watches. The count goes back to 0 when the
            // controller is found healthy, when the animation changes, or when a new restart
            // generation is seen.
            if (del.controllerResets >= CONTROLLER_MAX_RESETS) return;

            LegendaryNPC.LOG.info("NPC {} controller '{}' unhealthy at +{}t (state={} current={} wanted={}), restarting",
                    entity.getDefinitionId(), controllerName, age, state, cur, anim);
            del.controllerResets++;
            // The full restart needs tryTriggerAnimation to accept the name and a triggered
            // animation to exist. Otherwise the plain forceAnimationReset is used, and the
            // refreshed retry budget re-sends the trigger afterward.
            if (!restartTriggered(del, controllerName, anim)) {
                // Fall back to a plain reset.
                m[2].invoke(controller);
            }
            del.pendingRetries = ANIMATION_RETRIES;
        } catch (Throwable ignored) {
        }
    }

    /** Whether the controller's triggered animation is its current raw animation
     * (by identity). Cached pair of getters per controller class; never throws. */
    private static final Map<Class<?>, Method[]> CONTROLLER_RAW = new HashMap<>();

    private static boolean triggeredIsCurrent(Object controller) {
        Method[] m = CONTROLLER_RAW.computeIfAbsent(controller.getClass(), cls -> {
            try {
                return new Method[]{cls.getMethod("getTriggeredAnimation"),
                                    cls.getMethod("getCurrentRawAnimation")};
            } catch (Throwable t) {
                return null;
            }
        });
        if (m == null) return false;
        try {
            Object triggered = m[0].invoke(controller);
            return triggered != null && triggered == m[1].invoke(controller);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Mirror the NPC's position, rotation and motion onto the proxy so the donor
     * renderer interpolates and animates as though it moved, and derive the walk
     * speed fed to the proxy's walk animation.
     */
    private void syncDelegate(NpcEntity entity, Delegate del) {
        Entity proxy = del.proxy;

        // Positions are stepped only when the entity age changes, so the walk
        // speed is per tick and not per frame.
        if (!del.posSeeded) {
            // Seeding prev and cur to the same point makes the first step's walk speed 0. Without
            // it, the first step would measure the distance from the origin.
            del.posSeeded = true;
            del.prevX = entity.m_20185_(); del.prevY = entity.m_20186_(); del.prevZ = entity.m_20189_();
            del.curX = del.prevX; del.curY = del.prevY; del.curZ = del.prevZ;
        }
        // Positions are stepped only when the entity age changes. prev and cur are therefore
        // exactly one tick apart, and walkSpeed is per tick no matter the frame rate.
        if (del.lastWalkTick != entity.f_19797_) {
            del.lastWalkTick = entity.f_19797_;
            del.prevX = del.curX; del.prevY = del.curY; del.prevZ = del.curZ;
            del.curX = entity.m_20185_(); del.curY = entity.m_20186_(); del.curZ = entity.m_20189_();
            del.walkSpeed = walkSpeed(del);
            if (del.walkSpeed > MOVING_THRESHOLD) {
                del.stillTicks = 0;
            } else if (del.stillTicks < STILL_TICKS_TO_STOP) {
                del.stillTicks++;
            }
        }

        // Interpolation endpoints: previous tick position -> current position.
        proxy.f_19854_ = del.prevX;
        proxy.f_19855_ = del.prevY;
        proxy.f_19856_ = del.prevZ;
        proxy.f_19790_ = del.prevX;
        proxy.f_19791_ = del.prevY;
        proxy.f_19792_ = del.prevZ;
        proxy.m_6034_(del.curX, del.curY, del.curZ);
        proxy.m_146922_(entity.m_146908_());
        proxy.f_19859_ = entity.f_19859_;
        proxy.m_146926_(entity.m_146909_());
        proxy.f_19860_ = entity.f_19860_;
        proxy.f_19797_ = entity.f_19797_;
        proxy.m_20256_(entity.m_20184_());
        proxy.m_6853_(entity.m_20096_() || entity.f_19794_);
        proxy.m_20340_(false);
        if (proxy instanceof LivingEntity living) {
            living.f_20883_ = entity.f_20883_;
            living.f_20884_ = entity.f_20884_;
            living.f_20885_ = entity.f_20885_;
            living.f_20886_ = entity.f_20886_;
            living.f_20916_ = entity.f_20916_;
            living.f_20917_ = entity.f_20917_;
            living.f_20921_ = entity.f_20921_;
            living.f_20920_ = entity.f_20920_;
            living.f_20911_ = entity.f_20911_;
            living.f_20913_ = entity.f_20913_;
            living.f_20912_ = entity.f_20912_;
            living.m_6858_(entity.m_20142_());
            living.m_20260_(entity.m_6144_());
            // The walk animation advances on every update call, so apply it once per tick.
            if (del.walkTickApplied != entity.f_19797_) {
                del.walkTickApplied = entity.f_19797_;
                living.f_267362_.m_267566_(del.walkSpeed, 1.0F);
            }
        }
    }

    /** Horizontal travel this tick scaled to a 0..1 walk speed; 0 below a tiny threshold. */
    private static float walkSpeed(Delegate del) {
        double dx = del.curX - del.prevX;
        double dz = del.curZ - del.prevZ;
        double moved = Math.sqrt(dx * dx + dz * dz);
        // Worked numbers: moving 0.1 blocks in a tick gives 0.4, and 0.25 blocks or more gives
        // 1.0. Anything under 0.0015 gives 0. MOVING_THRESHOLD of 0.02 matches about 0.005 blocks
        // a tick.
        if (moved < 0.0015D) return 0.0f;
        return (float) Math.min(1.0D, moved * 4.0D);
    }

    /** The effective donor model id: preview override if set, else the definition's. */
    private static String modelId(NpcEntity entity) {
        String override = com.quadavik.legendarynpc.client.NpcPreview.model(entity);
        if (override != null) return override;
        NpcDefinition def = entity.definition();
        return def == null ? null : def.appearance.model;
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull NpcEntity entity) {
        // Custom skin if the definition has one, else the default player skin.
        NpcDefinition def = entity.definition();
        if (def != null && def.appearance.skin != null && !def.appearance.skin.isEmpty()) {
            return SkinCache.get(entity.getDefinitionId(), def.appearance.skin);
        }
        return net.minecraft.client.resources.DefaultPlayerSkin.m_118626_();
    }

    // NPC nameplate. A name alone uses the vanilla nameplate lifted by nameOffset;
    // with a title, the name and the green title line are drawn as a group that is
    // visible through walls, within 64 blocks.
    @Override
    protected void m_7649_(@NotNull NpcEntity entity, @NotNull Component displayName,
                           @NotNull PoseStack pose, @NotNull MultiBufferSource buffer,
                           int packedLight) {
        String title = entity.getTitle();
        boolean hasTitle = title != null && !title.isEmpty() && !entity.isTitleHidden();
        boolean showName = !entity.isNameHidden();
        if (!showName && !hasTitle) return;

        float nameOffset = nameOffset(entity);

        // A name alone keeps the vanilla nameplate, raised by nameOffset. Only a shown title
        // switches to the grouped, see-through drawing below.
        if (showName && !hasTitle) {
            pose.m_85836_();
            pose.m_85837_(0, nameOffset, 0);
            super.m_7649_(entity, displayName, pose, buffer, packedLight);
            pose.m_85849_();
            return;
        }

        // 4096 is 64 squared, matching the 64-block cap.
        if (this.f_114476_.m_114471_(entity) > 4096.0D) return; // 64-block viewing cap

        Font font = this.m_114481_();
        // Nameplate background opacity.
        float opacity = Minecraft.m_91087_().f_91066_.m_92141_(0.25F);
        // The background opacity goes into the top byte as alpha. At 0.25 that is 63 << 24, or
        // 0x3F000000.
        int segmentColor = (int) (opacity * 255.0F) << 24;

        pose.m_85836_();
        pose.m_85837_(0.0D, entity.m_278726_() + GROUP_LIFT + nameOffset, 0.0D);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float titleY = LINE;

        if (showName) {
            float nameX = -font.m_92852_(displayName) / 2.0F;
            // Each line is drawn twice: first the see-through pass with the background, then the
            // normal pass with no background on top of it.
            font.m_272077_(displayName, nameX, 0.0F, -1, false, matrix, buffer,
                    Font.DisplayMode.SEE_THROUGH, segmentColor, packedLight);
            font.m_272077_(displayName, nameX, 0.0F, -1, false, matrix, buffer,
                    Font.DisplayMode.NORMAL, 0, packedLight);
            // At the 0.025 text scale, LINE of 10 puts the title 0.25 blocks below the name.
            titleY = LINE;
        }

        Component line = Component.m_237113_(title).m_130938_(s -> s
                .m_131155_(true)
                .m_178520_(TITLE_COLOR));
        float lineX = -font.m_92852_(line) / 2.0F;
        font.m_272077_(line, lineX, titleY, TITLE_COLOR, false, matrix, buffer,
                Font.DisplayMode.SEE_THROUGH, segmentColor, packedLight);
        font.m_272077_(line, lineX, titleY, TITLE_COLOR, false, matrix, buffer,
                Font.DisplayMode.NORMAL, 0, packedLight);

        pose.m_85849_();
    }

    /** The definition's nameOffset (0 without a definition): lifts the name
     *  group and the quest marker. */
    private static float nameOffset(NpcEntity entity) {
        NpcDefinition def = entity.definition();
        return def == null ? 0f : def.nameOffset;
    }

    // ------------------------------------------------------------------
    // Quest marker: floating model above NPCs with quests to give/turn in.
    // ------------------------------------------------------------------

    /**
     * Renders a quest marker hovering above an NPC. When the NPC shows its
     * nameplate, the marker rides above the name and title lines; otherwise it
     * sits just above the NPC. It bobs and spins over time.
     */
    private void renderQuestMarker(NpcEntity entity, PoseStack pose, MultiBufferSource buffer) {
        String marker = QuestMarkerClient.get(entity.m_19879_());
        if (marker == null || marker.isEmpty()) return;
        if (this.f_114476_.m_114471_(entity) > 4096.0D) return;
        ResourceLocation modelRl = QuestMarkerModels.MODELS.get(marker);
        if (modelRl == null) return;

        float lift = MARKER_LIFT;
        NpcDefinition def = entity.definition();
        if (def != null) lift += def.markerOffset;
        if (this.m_6512_(entity)) {
            // The marker's lift adds up. With a name and a title it is 0.25 + 0.15 + 0.35 = 0.75
            // above the attachment point, plus markerOffset, nameOffset and the bob.
            lift += MARKER_LIFT_NAME + nameOffset(entity);
            String title = entity.getTitle();
            if (title != null && !title.isEmpty()) lift += MARKER_LIFT_TITLE;
        }
        // The partial tick is added so the bob and spin move smoothly between ticks, not in steps.
        float age = entity.f_19797_ + Minecraft.m_91087_().m_91296_();
        lift += Mth.m_14031_(age * MARKER_BOB_SPEED) * MARKER_BOB_AMPLITUDE;

        Minecraft mc = Minecraft.m_91087_();
        BakedModel baked = mc.m_91304_().getModel(modelRl);
        pose.m_85836_();
        pose.m_85837_(0.0D, entity.m_278726_() + lift, 0.0D);
        // At 7 degrees a tick, the marker turns once in about 51 ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_(-age * MARKER_SPIN_DEG_PER_TICK));
        pose.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
        // Center the block model on the marker position.
        pose.m_85837_(-0.5D, -0.625D, -0.5D);
        VertexConsumer vc = buffer.m_6299_(Sheets.m_110790_());
        mc.m_91289_().m_110937_().renderModel(pose.m_85850_(), vc, null, baked,
                1.0F, 1.0F, 1.0F, FULL_BRIGHT, OverlayTexture.f_118083_,
                ModelData.EMPTY, RenderType.m_110463_());
        pose.m_85849_();
    }
}
