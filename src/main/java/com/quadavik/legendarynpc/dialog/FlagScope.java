package com.quadavik.legendarynpc.dialog;

import java.util.Map;

/**
 * Scope resolution for flag actions and conditions.
 *
 * <p>A scope names which definition's flags to read or write and comes from an
 * explicit {@code scope: <definition_id>} argument. With no scope the flag belongs
 * to the definition the dialogue is running in.
 *
 * <p>The {@code *} scope selects the <em>player</em> definition — flags shared
 * across every NPC for that player.
 */
public final class FlagScope {

    /** The scope value that means "the player's own definition" (their player flags). */
    public static final String PLAYER = "*";

    private FlagScope() {}

    /** Whether a resolved owner definition id denotes the player scope. */
    public static boolean isPlayer(String definitionId) {
        return PLAYER.equals(definitionId);
    }

    /**
     * Whether a raw {@code scope:} value names the player scope. Accepts {@code *},
     * {@code player}, or {@code global}.
     */
    public static boolean isPlayerKeyword(String raw) {
        if (raw == null) return false;
        // Surrounding whitespace is ignored; "*" must match exactly, the word keywords ignore
        // case.
        String v = raw.trim();
        return v.equals(PLAYER)
                || v.equalsIgnoreCase("player")
                || v.equalsIgnoreCase("global");
    }

    /**
     * Resolves an explicit scope value to its concrete owner definition id:
     * a missing or blank value, or {@code npc}/{@code self}, becomes
     * {@code currentDefinitionId}; a player keyword becomes {@link #PLAYER}; any
     * other value is taken as a definition id and passes through trimmed.
     */
    public static String owner(String rawScope, String currentDefinitionId) {
        if (rawScope == null) return currentDefinitionId;
        String v = rawScope.trim();
        if (v.isEmpty() || v.equalsIgnoreCase("npc") || v.equalsIgnoreCase("self")) {
            return currentDefinitionId;
        }
        if (isPlayerKeyword(v)) return PLAYER;
        return v;
    }

    /** Owner id for a {@code flag} condition's {@code scope:} arg (see {@link #owner}). */
    public static String owner(Map<String, Object> args, DialogContext ctx) {
        // A missing scope: arg arrives as "" and so resolves to the context's definition.
        return owner(DialogArgs.str(args, "scope", ""), ctx.definitionId);
    }

    /** Human label for an owner id: {@code "player"} for {@link #PLAYER}, else the id. */
    public static String label(String definitionId) {
        return isPlayer(definitionId) ? "player" : definitionId;
    }

}
