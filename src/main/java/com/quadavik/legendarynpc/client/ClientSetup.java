/*
 * Registers client rendering and input on the mod event bus: renderers for the NPC and quest item
 * entities and the WIP sign block entity, the quest marker models as extra models to bake, and the
 * three EditorKeybind key mappings.
 */
package com.quadavik.legendarynpc.client;

import com.quadavik.legendarynpc.registry.ModBlockEntities;
import com.quadavik.legendarynpc.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "legendarynpc", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientSetup {

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderers are given as constructor references; the instances are built later from the
        // context the event supplies.
        event.registerEntityRenderer(ModEntities.NPC.get(), NpcEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.QUEST_ITEM.get(), QuestItemEntityRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntities.WIP_SIGN.get(), WipSignRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Register the quest marker models so they get baked even though no block or item uses them.
        QuestMarkerModels.MODELS.values().forEach(event::register);
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // These are the instances EditorKeybind matches key presses against and
        // ClientEditorHandler polls, so rebinding one affects both.
        event.register(EditorKeybind.OPEN_EDITOR);
        event.register(EditorKeybind.OPEN_QUESTS);
        event.register(EditorKeybind.ROUTE_MODE);
    }

    private ClientSetup() {}
}
