// Stand-in for the game's Scoreboard.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective m_83477_(String name) { return this.objectives.get(name); }

    /** Plain helper: adds (or returns) the objective with this name. */
    public Objective addObjective(String name) { return this.objectives.computeIfAbsent(name, Objective::new); }

    public Score m_83471_(String owner, Objective objective) {
        return this.scores.computeIfAbsent(owner, k -> new HashMap<>()).computeIfAbsent(objective, k -> new Score());
    }
}
