// Stand-in for Minecraft 1.20.1's FloatProvider (intermediary net.minecraft.class_5863): a float drawn from a random source.
package net.minecraft;

public abstract class class_5863 {
    public abstract float get(class_5819 random);
}
