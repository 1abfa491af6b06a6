// Stand-in for the game's Objective.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) { this.name = name; }

    public String name() { return this.name; }
}
