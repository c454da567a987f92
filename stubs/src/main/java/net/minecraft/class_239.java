// Stand-in for Minecraft 1.20.1's HitResult (intermediary net.minecraft.class_239) and its Type.
package net.minecraft;

public abstract class class_239 {
    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    public class_243 getPos() {
        return pos;
    }

    public abstract class_240 method_17783();

    public enum class_240 {
        MISS,
        field_1332,
        ENTITY
    }
}
