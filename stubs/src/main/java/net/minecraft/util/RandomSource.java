// Stand-in for the game's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() {
        Random random = new Random();
        return new RandomSource() {
            @Override public double m_188500_() { return random.nextDouble(); }
            @Override public float m_188501_() { return random.nextFloat(); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public long m_188505_() { return random.nextLong(); }
        };
    }

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    long m_188505_();
}
