// Stand-in for Minecraft 1.20.1's WorldBorder (intermediary net.minecraft.class_2784): a square centred border.
package net.minecraft;

public class class_2784 {
    public double centerX;
    public double centerZ;
    public double size = 59_999_968;

    public boolean method_11952(class_2338 pos) {
        double half = size / 2;
        return pos.method_10263() + 1 > centerX - half && pos.method_10263() < centerX + half
                && pos.method_10260() + 1 > centerZ - half && pos.method_10260() < centerZ + half;
    }
}
