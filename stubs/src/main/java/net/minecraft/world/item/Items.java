// Stand-in for the game's Items.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items; each is registered into ForgeRegistries.ITEMS as minecraft:<name>. */
public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));

    static {
        for (String name : new String[] {"diamond", "emerald", "gold_ingot", "iron_ingot", "gold_nugget", "iron_nugget",
                "coal", "stick", "string", "feather", "leather", "paper", "book", "bone", "arrow", "flint",
                "wheat", "bread", "apple", "golden_apple", "carrot", "potato", "cooked_beef", "beef", "cookie",
                "experience_bottle", "ender_pearl", "blaze_rod", "redstone", "lapis_lazuli", "quartz", "glass_bottle",
                "map", "compass", "clock", "name_tag", "enchanted_book", "writable_book", "written_book"}) {
            int max = name.equals("ender_pearl") || name.equals("written_book") ? 16
                : name.equals("enchanted_book") || name.equals("writable_book") ? 1 : 64;
            register(name, new Item(new Item.Properties().m_41487_(max)));
        }
        register("filled_map", new MapItem(new Item.Properties()));
        // Weapons and tools are plain items stacking to one, with none of the game's damage,
        // durability or tool behaviour.
        for (String name : new String[] {"wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword",
                "netherite_sword", "bow", "shield", "iron_pickaxe", "iron_axe", "iron_shovel", "diamond_pickaxe"}) {
            register(name, new Item(new Item.Properties().m_41487_(1)));
        }
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        for (String material : new String[] {"leather", "chainmail", "iron", "golden", "diamond", "netherite"}) {
            for (int i = 0; i < 4; i++) {
                // Armor here only reports its slot; the game's armor also carries defence and
                // durability.
                register(material + "_" + pieces[i], new ArmorPiece(slots[i]));
            }
        }
        Block air = Blocks.f_50016_; // the blocks are registered first
        for (Block block : ForgeRegistries.BLOCKS.getValues()) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
            if (id != null && block != air && id.m_135827_().equals("minecraft")) {
                // Every non-air minecraft block gets a plain BlockItem, although in the game some
                // blocks have no item.
                register(id.m_135815_(), new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private Items() {}

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }

    private static final class ArmorPiece extends Item implements Equipable {
        private final EquipmentSlot slot;

        ArmorPiece(EquipmentSlot slot) {
            super(new Item.Properties().m_41487_(1));
            this.slot = slot;
        }

        @Override
        public EquipmentSlot m_40402_() { return slot; }
    }
}
