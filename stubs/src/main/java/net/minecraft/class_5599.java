// Stand-in for Minecraft 1.20.1's EntityModelLoader (intermediary net.minecraft.class_5599): only what the mod calls.
package net.minecraft;

public class class_5599 {
    public class_630 method_32072(class_5601 layer) {
        if (layer.equals(class_5602.field_27577)) {
            return player(false);
        }
        if (layer.equals(class_5602.field_27581)) {
            return player(true);
        }
        throw new IllegalArgumentException("no model for layer " + layer);
    }

    private static class_630 player(boolean slim) {
        float arm = slim ? 3.0F : 4.0F;
        float armPivot = slim ? 2.5F : 2.0F;
        class_630 root = new class_630();
        root.child("head", new class_630().cuboid(-4, -8, -4, 8, 8, 8, 0));
        root.child("hat", new class_630().cuboid(-4, -8, -4, 8, 8, 8, 0.5F));
        root.child("body", new class_630().cuboid(-4, 0, -2, 8, 12, 4, 0));
        root.child("jacket", new class_630().cuboid(-4, 0, -2, 8, 12, 4, 0.25F));
        root.child("right_arm", new class_630().cuboid(-3, -2, -2, arm, 12, 4, 0).pivot(-5, armPivot, 0));
        root.child("left_arm", new class_630().cuboid(-1, -2, -2, arm, 12, 4, 0).pivot(5, armPivot, 0));
        root.child("right_sleeve", new class_630().cuboid(-3, -2, -2, arm, 12, 4, 0.25F).pivot(-5, armPivot, 0));
        root.child("left_sleeve", new class_630().cuboid(-1, -2, -2, arm, 12, 4, 0.25F).pivot(5, armPivot, 0));
        root.child("right_leg", new class_630().cuboid(-2, 0, -2, 4, 12, 4, 0).pivot(-1.9F, 12, 0));
        root.child("left_leg", new class_630().cuboid(-2, 0, -2, 4, 12, 4, 0).pivot(1.9F, 12, 0));
        root.child("right_pants", new class_630().cuboid(-2, 0, -2, 4, 12, 4, 0.25F).pivot(-1.9F, 12, 0));
        root.child("left_pants", new class_630().cuboid(-2, 0, -2, 4, 12, 4, 0.25F).pivot(1.9F, 12, 0));
        return root;
    }
}
