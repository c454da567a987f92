// Stand-in for Minecraft 1.20.1's Random (intermediary net.minecraft.class_5819): a seeded java.util.Random.
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        this.random = new Random(seed);
    }

    public static class_5819 method_43047() {
        return new class_5819(new Random().nextLong());
    }

    public double method_43058() {
        return random.nextDouble();
    }

    public float method_43057() {
        return random.nextFloat();
    }

    public boolean method_43056() {
        return random.nextBoolean();
    }

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public long nextLong() {
        return random.nextLong();
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }
}
