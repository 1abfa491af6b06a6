// Stand-in for the game's MapItem.
package net.minecraft.world.item;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A filled map: its tag holds the map number, centre and scale. */
public class MapItem extends Item {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    public MapItem(Item.Properties props) {
        super(props);
    }

    public static ItemStack m_42886_(Level level, int x, int z, byte scale, boolean trackPosition, boolean unlimited) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "filled_map")));
        CompoundTag tag = stack.m_41784_();
        // A process-wide counter numbers the maps, and the level and tracking flags are ignored;
        // the game numbers maps per world.
        tag.m_128405_("map", NEXT_ID.getAndIncrement());
        tag.m_128405_("xCenter", x);
        tag.m_128405_("zCenter", z);
        tag.m_128344_("scale", scale);
        return stack;
    }

    /** Drawing the terrain preview: nothing to draw here. */
    public static void m_42850_(ServerLevel level, ItemStack stack) {
    }
}
