// Stand-in for the game's CommandSourceStack.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: an entity (or none, the server), where, with which permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permission;
    private final String name;
    private final boolean silent;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, MinecraftServer server, int permission, String name) {
        this(entity, position, level, server, permission, name, false);
    }

    private CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, MinecraftServer server, int permission,
                               String name, boolean silent) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.server = server;
        this.permission = permission;
        this.name = name;
        this.silent = silent;
    }

    public Entity entity() { return entity; }
    public Vec3 position() { return position; }

    public MinecraftServer m_81377_() { return server; }

    public boolean m_6761_(int level) { return permission >= level; }

    public CommandSourceStack m_81325_(int level) {
        return new CommandSourceStack(entity, position, this.level, server, level, name, silent);
    }

    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(entity, position, level, server, permission, name, true);
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Prints "[cmd] text" unless the output is suppressed. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // Ignores allowLogging, so nothing is broadcast to operators or logged as the game does.
        if (!silent) System.out.println("[cmd] " + message.get().getString());
    }

    /** Prints "[cmd-error] text" unless the output is suppressed. */
    public void m_81352_(Component message) {
        if (!silent) System.out.println("[cmd-error] " + message.getString());
    }
}
