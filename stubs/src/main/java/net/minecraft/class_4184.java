// Stand-in for Minecraft 1.20.1's Camera (intermediary net.minecraft.class_4184): only what the mod calls.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);
    private float yaw;
    private float pitch;

    public void set(class_243 pos, float yaw, float pitch) {
        this.pos = pos;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public class_243 method_19326() {
        return pos;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    public Quaternionf viewRotation() {
        return new Quaternionf().rotationX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw + 180.0F));
    }
}
