// Stand-in for the game's Score.
package net.minecraft.world.scores;

public class Score {
    private int score;

    public int m_83400_() { return this.score; }

    /** Plain helper: sets the score. */
    public void setScore(int score) { this.score = score; }
}
