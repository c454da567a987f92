// Stand-in for Minecraft 1.20.1's LivingEntity (intermediary net.minecraft.class_1309): health (damage and death printed), attributes, hurt time, swing, limbs.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class class_1309 extends class_1297 {
    private final Map<class_5134.Attribute, class_5134.Instance> attributes = new HashMap<>();
    private final class_5819 random = class_5819.method_43047();
    public final Limbs field_42108 = new Limbs();
    public int field_6235;
    protected float health;
    protected int swingTicks = -1;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        health = (float) method_5996(class_5134.field_23716).getValue();
    }

    public class_5134.Instance method_5996(class_5134.Attribute attribute) {
        return attributes.computeIfAbsent(attribute, class_5134.Instance::new);
    }

    public class_5819 method_6051() {
        return random;
    }

    public float method_6063() {
        return (float) method_5996(class_5134.field_23716).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0, Math.min(method_6063(), health));
    }

    @Override
    public boolean method_5805() {
        return !removed && health > 0;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Any hit during hurt time is refused, while Minecraft uses a 20-tick window and still
        // applies damage above the last hit.
        if (!method_5805() || field_6235 > 0) return false;
        method_6033(health - amount);
        field_6235 = 10;
        System.out.println(String.format(Locale.ROOT, "[entity] %s hurt %.1f (%s), health %.1f/%.1f",
                describe(), amount, source.name, health, method_6063()));
        if (health <= 0) {
            // A dead non-player is removed at once, while Minecraft first plays a death animation
            // of about 20 ticks.
            if (!(this instanceof class_1657)) removed = true;
            System.out.println("[entity] " + describe() + " died");
        }
        return true;
    }

    public void method_6104(class_1268 hand) {
        swingTicks = 0;
    }

    public float method_6055(float tickDelta) {
        return swingTicks < 0 ? 0 : Math.min(1, (swingTicks + tickDelta) / 6f);
    }

    @Override
    public void tick() {
        super.tick();
        if (field_6235 > 0) field_6235--;
        if (swingTicks >= 0 && ++swingTicks >= 6) swingTicks = -1;
        field_42108.update(Math.min(1, (float) Math.hypot(x - prevX, z - prevZ) * 4));
    }

    public static final class Limbs {
        private float prevSpeed, speed, position;

        void update(float target) {
            prevSpeed = speed;
            speed += (target - speed) * 0.4f;
            position += speed;
        }

        public float method_48570(float tickDelta) {
            return prevSpeed + (speed - prevSpeed) * tickDelta;
        }

        public float method_48572(float tickDelta) {
            return position - speed * (1 - tickDelta);
        }
    }
}
