// Stand-in for the game's CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position context. */
    public String getRawText() { return rawMessage; }

    public String getInput() { return input; }

    public int getCursor() { return cursor; }

    /** Up to ten characters before the cursor followed by "<--[HERE]", or null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String ctx = getContext();
        return ctx == null ? rawMessage : rawMessage + " at position " + cursor + ": " + ctx;
    }
}
