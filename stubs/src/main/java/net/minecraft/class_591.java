// Stand-in for Minecraft 1.20.1's PlayerEntityModel (intermediary net.minecraft.class_591): only what the mod calls.
package net.minecraft;

import java.util.List;

public class class_591<T extends class_1309> {
    public boolean field_3448;
    public boolean field_3449;
    private final class_630 head;
    private final class_630 hat;
    private final class_630 body;
    private final class_630 jacket;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;
    public final class_630 field_3486;
    public final class_630 field_3484;
    public final class_630 field_3479;
    public final class_630 field_3482;

    public class_591(class_630 root, boolean slim) {
        head = root.child("head");
        hat = root.child("hat");
        body = root.child("body");
        jacket = root.child("jacket");
        field_3401 = root.child("right_arm");
        field_27433 = root.child("left_arm");
        field_3392 = root.child("right_leg");
        field_3397 = root.child("left_leg");
        field_3486 = root.child("right_sleeve");
        field_3484 = root.child("left_sleeve");
        field_3479 = root.child("right_pants");
        field_3482 = root.child("left_pants");
    }

    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay,
                            float red, float green, float blue, float alpha) {
        for (class_630 part : List.of(head, body, field_3401, field_27433, field_3392, field_3397,
                hat, jacket, field_3486, field_3484, field_3479, field_3482)) {
            part.render(matrices, vertices, light, overlay, red, green, blue, alpha);
        }
    }
}
