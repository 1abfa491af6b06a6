// Stand-in for the game's ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    /**
     * Unlike the game's enum, only RUN_COMMAND exists.
     */
    public enum Action { RUN_COMMAND }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action action() { return action; }
    public String value() { return value; }
}
