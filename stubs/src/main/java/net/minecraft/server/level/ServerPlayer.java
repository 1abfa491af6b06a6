// Stand-in for the game's ServerPlayer.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

/** The player on the server: game mode, permission level, advancements and the connection to the client. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerGamePacketListenerImpl f_8906_;
    private final PlayerAdvancements advancements;
    private String gameMode = "survival";
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
        this.advancements = new PlayerAdvancements(this);
        this.m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
    }

    public ServerLevel m_284548_() { return (ServerLevel) this.m_9236_(); }

    public PlayerAdvancements m_8960_() { return this.advancements; }

    // --- game mode and permissions ---
    /** Plain helper: survival, creative, adventure or spectator (the `mode` verb). */
    public void setGameMode(String mode) { this.gameMode = mode; }

    /** Plain helper: the current game mode's name. */
    public String gameMode() { return this.gameMode; }

    @Override
    public boolean m_7500_() { return this.gameMode.equals("creative"); }

    @Override
    public boolean m_5833_() { return this.gameMode.equals("spectator"); }

    /** Plain helper: the permission level (the `op` verb sets 4). */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }

    @Override
    protected int permissionLevel() { return this.permissionLevel; }

    /**
     * The game reads the level from the server's operator list, not from a field.
     */
    public boolean m_20310_(int level) { return this.permissionLevel >= level; }

    // --- moving ---
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.m_264318_(level, x, y, z, Set.<RelativeMovement>of(), yRot, xRot);
    }

    // --- messages ---
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Prints to standard output; the game sends the client a system chat packet.
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The game saves the mode as the int playerGameType and keeps no permission level here.
        tag.m_128359_("GameMode", this.gameMode);
        tag.m_128405_("PermissionLevel", this.permissionLevel);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("GameMode")) this.gameMode = tag.m_128461_("GameMode");
        if (tag.m_128441_("PermissionLevel")) this.permissionLevel = tag.m_128451_("PermissionLevel");
    }
}
