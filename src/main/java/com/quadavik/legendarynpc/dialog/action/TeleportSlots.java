package com.quadavik.legendarynpc.dialog.action;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Named "where I started" teleport slots, persisted on the player (under PlayerPersisted so
 * Forge carries it across death and respawn).
 */
public final class TeleportSlots {

    private static final String ROOT = "legendarynpc_return";

    private TeleportSlots() {}

    /**
     * Returns the PlayerPersisted compound and stores it back. This makes writes through the
     * returned tag stick even when the key didn't exist yet.
     */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag forge = player.getPersistentData();
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        forge.m_128365_("PlayerPersisted", persisted); // a missing key yields a detached tag, so put it back
        return persisted;
    }

    /** Records the player's current position (and dimension) under {@code slot}. */
    public static void save(ServerPlayer player, String slot) {
        // ROOT can likewise come back as a fresh tag, which is why slots is put back at the end.
        CompoundTag slots = persisted(player).m_128469_(ROOT);
        CompoundTag pos = new CompoundTag();
        // The dimension is kept as its id string so returnTo can resolve the level again later.
        pos.m_128359_("Dim", player.m_284548_().m_46472_().m_135782_().toString());
        pos.m_128347_("X", player.m_20185_());
        pos.m_128347_("Y", player.m_20186_());
        pos.m_128347_("Z", player.m_20189_());
        pos.m_128350_("Yaw", player.m_146908_());
        pos.m_128350_("Pitch", player.m_146909_());
        slots.m_128365_(slot, pos);
        persisted(player).m_128365_(ROOT, slots);
    }

    public static boolean has(ServerPlayer player, String slot) {
        // Read-only. A missing ROOT yields an empty tag that is never stored.
        return persisted(player).m_128469_(ROOT).m_128441_(slot);
    }

    public static void clear(ServerPlayer player, String slot) {
        CompoundTag slots = persisted(player).m_128469_(ROOT);
        slots.m_128473_(slot);
        persisted(player).m_128365_(ROOT, slots);
    }

    /**
     * Teleports to a saved slot. {@code consume} clears it after use, which makes the return
     * single-shot. A missing slot or an unloadable dimension does nothing.
     * @return true if a teleport happened.
     */
    public static boolean returnTo(ServerPlayer player, String slot, boolean consume) {
        CompoundTag slots = persisted(player).m_128469_(ROOT);
        if (!slots.m_128441_(slot)) {
            return false;
        }
        CompoundTag pos = slots.m_128469_(slot);
        ResourceLocation dim = ResourceLocation.m_135820_(pos.m_128461_("Dim"));
        // A null id, or a dimension the server doesn't have loaded, returns false and leaves the
        // slot in place.
        ServerLevel level = dim == null ? null
                : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        if (level == null) {
            return false;
        }
        player.m_8999_(level, pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"),
                pos.m_128457_("Yaw"), pos.m_128457_("Pitch"));
        // The slot is cleared only after a teleport actually happened, so a failed return keeps it
        // for another try.
        if (consume) {
            clear(player, slot);
        }
        return true;
    }
}
