// Stand-in for the game's MapItemSavedData.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class MapItemSavedData {
    /** Marks a position on a map stack: Decorations.<id> = {type, x, z}. */
    public static void m_77925_(ItemStack map, BlockPos pos, String id, MapDecoration.Type type) {
        // The game appends to a Decorations list with id, double x and z, and a rot; here it is a
        // compound keyed by id with int x and z.
        CompoundTag decorations = map.m_41784_().m_128469_("Decorations");
        CompoundTag mark = new CompoundTag();
        mark.m_128344_("type", type.m_78809_());
        mark.m_128405_("x", pos.m_123341_());
        mark.m_128405_("z", pos.m_123343_());
        decorations.m_128365_(id, mark);
        map.m_41784_().m_128365_("Decorations", decorations);
    }
}
