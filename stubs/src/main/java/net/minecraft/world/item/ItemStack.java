// Stand-in for the game's ItemStack.
package net.minecraft.world.item;

import java.util.Objects;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

/** An item, a count and an optional NBT tag. */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41769_(int n) { m_41764_(count + n); }

    public void m_41774_(int n) { m_41769_(-n); }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** Item tags carry no contents in this world. */
    public boolean m_204117_(TagKey<Item> key) { return false; }

    /** The custom name (display.Name) or else the item's name. */
    public Component m_41786_() {
        if (tag != null && tag.m_128441_("display")) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128441_("Name")) {
                try {
                    // Only the top-level text of the stored JSON is read, so styling and
                    // translated names are lost. The game parses the whole text component.
                    JsonObject json = JsonParser.parseString(display.m_128461_("Name")).getAsJsonObject();
                    return Component.m_237113_(json.get("text").getAsString());
                } catch (RuntimeException ignored) {
                    // an unreadable name falls back to the item's name
                }
            }
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) {
            display.m_128473_("Name");
        } else {
            JsonObject json = new JsonObject();
            // Only the plain string of the name is stored, where the game writes the full
            // component as JSON.
            json.addProperty("text", name.getString());
            display.m_128359_("Name", json.toString());
        }
        m_41784_().m_128365_("display", display);
        return this;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag));
    }

    /** Forge's capability lookup: no item here carries capabilities (no backpacks). */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return LazyOptional.empty(); }

    /** {id, Count, tag} */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
