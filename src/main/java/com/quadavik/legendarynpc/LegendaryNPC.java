/*
 * Builds the mod at load time. The constructor hands each deferred registry to the mod event bus
 * and registers the client config spec. It also adds two listeners that run later in the loading
 * cycle: one supplies the NPC's attributes and one sets up the network during common setup.
 */
package com.quadavik.legendarynpc;

import com.quadavik.legendarynpc.config.ClientConfig;
import com.quadavik.legendarynpc.entity.NpcEntity;
import com.quadavik.legendarynpc.network.ModNetwork;
import com.quadavik.legendarynpc.registry.ModBlockEntities;
import com.quadavik.legendarynpc.registry.ModBlocks;
import com.quadavik.legendarynpc.registry.ModCreativeTabs;
import com.quadavik.legendarynpc.registry.ModEntities;
import com.quadavik.legendarynpc.registry.ModItems;
import com.quadavik.legendarynpc.registry.ModSounds;

import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point: registers its content, config and network with the game.
 */
@Mod("legendarynpc")
public class LegendaryNPC {
    /**
     * Shared by the whole mod; SkinCache writes its skin-load warnings here.
     */
    public static final Logger LOG = LoggerFactory.getLogger("legendarynpc");

    public LegendaryNPC() {
        // Every registry and listener below goes on this mod bus, not the game's event bus.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // ModBlocks first: it adds the sign's item to ModItems.ITEMS.
        ModBlocks.BLOCKS.register(bus);
        ModItems.ITEMS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        ModEntities.ENTITIES.register(bus);
        ModSounds.SOUNDS.register(bus);
        ModCreativeTabs.TABS.register(bus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // ModEntities.NPC.get() only resolves once registration has run, so it is read inside the
        // listener and not in the constructor; m_22265_ turns NpcEntity's attribute builder into
        // the finished attribute set.
        bus.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class,
                e -> e.put(ModEntities.NPC.get(), NpcEntity.createAttributes().m_22265_()));
        // ModNetwork.register is deferred to common setup instead of running in the constructor
        // with the registries.
        bus.addListener(EventPriority.NORMAL, false, FMLCommonSetupEvent.class, e -> ModNetwork.register());
    }
}
