// Stand-in for the game's Player.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.tags.DamageTypeTags;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/** A player: name, inventory, experience. Players stand where they are put (no walking physics). */
public abstract class Player extends LivingEntity {
    private final String name;
    private Inventory inventory;
    public int f_36078_;
    private int totalExperience;
    private float experienceProgress;

    protected Player(Level level, String name) {
        super(EntityType.f_20532_, level);
        this.name = name;
        this.inventory = new Inventory(this);
        // Always the offline-mode id made from the name; the game's player takes its id from its
        // GameProfile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected boolean hasEveryAttribute() { return true; }

    public Inventory m_150109_() { return this.inventory; }

    /** Plain helper: the client player uses the server player's inventory object. */
    public void shareInventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Component m_7755_() { return Component.m_237113_(this.name); }

    public String m_6302_() { return this.name; }

    public boolean m_7500_() { return false; }

    private static final java.util.Map<Object, Scoreboard> SCOREBOARDS = new java.util.WeakHashMap<>();

    /** One scoreboard per server (so a second game in the same process starts with an empty one). */
    public Scoreboard m_36329_() {
        Object key = this.m_20194_() != null ? this.m_20194_() : Player.class;
        return SCOREBOARDS.computeIfAbsent(key, k -> new Scoreboard());
    }

    public float m_36336_() { return 0.0F; }

    public Direction m_6350_() {
        int i = (int) Math.floor(this.m_146908_() / 90.0F + 0.5F) & 3;
        return switch (i) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    // --- equipment lives in the inventory ---
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> this.inventory.getSelected();
            case OFFHAND -> this.inventory.f_35976_.get(0);
            default -> this.inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> this.inventory.f_35974_.set(this.inventory.selected, s);
            case OFFHAND -> this.inventory.f_35976_.set(0, s);
            default -> this.inventory.f_35975_.set(slot.ordinal() - 2, s);
        }
    }

    /** Drops a stack at the player's feet; the stand-in world keeps no dropped items, so it is gone. */
    public Entity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        // Spawns at the feet with no pickup delay; the game's player drops it just below eye level
        // with a 40-tick delay.
        ItemEntity drop = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), stack);
        this.m_9236_().m_7967_(drop);
        return drop;
    }

    public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("sound " + sound.m_11660_());
    }

    // --- experience ---
    public void m_6756_(int points) {
        // Negative points never lower the level here; the game's method handles them and also adds
        // the points to the score.
        this.totalExperience += points;
        this.experienceProgress += (float) points / this.xpNeededForNextLevel();
        while (this.experienceProgress >= 1.0F) {
            this.experienceProgress = (this.experienceProgress - 1.0F) * this.xpNeededForNextLevel();
            this.f_36078_++;
            this.experienceProgress /= this.xpNeededForNextLevel();
        }
    }

    private int xpNeededForNextLevel() {
        if (this.f_36078_ >= 30) return 112 + (this.f_36078_ - 30) * 9;
        return this.f_36078_ >= 15 ? 37 + (this.f_36078_ - 15) * 5 : 7 + this.f_36078_ * 2;
    }

    /** Plain helper: all experience points gathered. */
    public int totalExperience() { return this.totalExperience; }

    // --- actions the game's verbs use ---
    /** Plain helper: a melee hit on the target with the attack damage attribute (the `attack` verb). */
    public boolean attack(Entity target) {
        return target.m_6469_(DamageSource.attack(this), (float) this.m_21133_(Attributes.f_22281_));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() == null || this.m_9236_().f_46443_ || this.m_5833_()) return;
        for (Entity e : this.m_9236_().m_45976_(Entity.class, this.m_20191_().m_82377_(1.0, 0.5, 1.0))) {
            if (e != this && !e.m_213877_()) e.m_6123_(this);
        }
    }

    @Override
    protected void travel() { }

    /** Creative and spectator players take only damage that passes invulnerability. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // The game's player also ignores drowning, fall, fire and freeze damage whose game rules
        // are off.
        return super.m_6673_(source) || ((this.m_7500_() || this.m_5833_()) && !source.m_269533_(DamageTypeTags.f_268738_));
    }

    /** Posts LivingDeathEvent; unless it is cancelled the player lies dead (health 0) until it respawns. */
    @Override
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        // Nothing drops here; the game's player drops its inventory unless keepInventory is on.
        System.out.println("[game] " + this.name + " died");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("XpLevel", this.f_36078_);
        tag.m_128405_("XpTotal", this.totalExperience);
        tag.m_128350_("XpP", this.experienceProgress);
        tag.m_128405_("SelectedItemSlot", this.inventory.selected);
        // Stacks go under separate SlotN keys here, unlike the game's single Inventory list of
        // Slot-tagged entries.
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            ItemStack s = this.inventory.m_8020_(i);
            if (!s.m_41619_()) tag.m_128365_("Slot" + i, s.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_36078_ = tag.m_128451_("XpLevel");
        this.totalExperience = tag.m_128451_("XpTotal");
        this.experienceProgress = tag.m_128457_("XpP");
        this.inventory.selected = tag.m_128451_("SelectedItemSlot");
        for (int i = 0; i < this.inventory.m_6643_(); i++) {
            this.inventory.setItem(i, tag.m_128441_("Slot" + i) ? ItemStack.m_41712_(tag.m_128469_("Slot" + i)) : ItemStack.f_41583_);
        }
    }
}
