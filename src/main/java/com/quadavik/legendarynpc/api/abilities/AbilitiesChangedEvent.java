package com.quadavik.legendarynpc.api.abilities;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Event describing a change of a player's ability set, carrying the sets
 * before and after the change and the reason for it.
 */
public class AbilitiesChangedEvent extends Event {

    public enum Reason {
        CHANGED,
        LOGIN,
        RESPAWN
    }

    private final ServerPlayer player;
    private final Set<ResourceLocation> before;
    private final Set<ResourceLocation> after;
    private final Reason reason;

    /**
     * Both sets are kept by reference and not copied. gained and lost read them on every call and
     * expect neither to be null.
     */
    public AbilitiesChangedEvent(ServerPlayer player, Set<ResourceLocation> before,
                                 Set<ResourceLocation> after, Reason reason) {
        this.player = player;
        this.before = before;
        this.after = after;
        this.reason = reason;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The abilities held before this change. */
    public Set<ResourceLocation> getBefore() {
        return before;
    }

    /** The abilities held after this change. */
    public Set<ResourceLocation> getAfter() {
        return after;
    }

    public Reason getReason() {
        return reason;
    }

    /** True when the ability is held after the change but was not held before. */
    public boolean gained(ResourceLocation id) {
        return after.contains(id) && !before.contains(id);
    }

    /**
     * This is the reverse of gained. For before {a,b} and after {b,c}, lost(a) and gained(c) are
     * true, and b is neither.
     */
    public boolean lost(ResourceLocation id) {
        return before.contains(id) && !after.contains(id);
    }
}
