// Stand-in for the game's ItemEntity.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A stack lying on the ground (what Player.m_36176_ drops); a player who touches it picks it up. */
public class ItemEntity extends Entity {
    private ItemStack stack = ItemStack.f_41583_;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        this.stack = stack;
        this.m_6034_(x, y, z);
    }

    @Override
    protected void m_8097_() { }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.stack = ItemStack.m_41712_(tag.m_128469_("Item"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128365_("Item", this.stack.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_6123_(Player player) {
        // Any touch picks up here; the game's item entity also waits out its pickup delay and does
        // nothing on the client.
        int before = this.stack.m_41613_();
        player.m_150109_().m_36054_(this.stack);
        if (this.stack.m_41613_() < before) {
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.2F, 1.0F);
        }
        if (this.stack.m_41619_()) this.m_146870_();
    }
}
