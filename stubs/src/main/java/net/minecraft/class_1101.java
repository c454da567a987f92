// Stand-in for Minecraft 1.20.1's MovingSoundInstance (intermediary net.minecraft.class_1101), with AbstractSoundInstance's state folded in.
package net.minecraft;

public abstract class class_1101 implements class_1113 {
    protected class_1111 field_5444;
    protected final class_3419 field_5447;
    protected final class_2960 field_5448;
    protected float field_5442 = 1.0F;
    protected float field_5441 = 1.0F;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;
    protected boolean field_18936;
    protected final class_5819 field_38800;
    private boolean done;

    protected class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        this.field_5448 = sound.method_14833();
        this.field_5447 = category;
        this.field_38800 = random;
    }

    public abstract void method_16896();

    public boolean method_4793() {
        return done;
    }

    protected final void method_24876() {
        done = true;
    }

    @Override
    public class_2960 method_4775() {
        return field_5448;
    }

    /**
     * Takes the set's first sound, or null for an unknown or empty event; Minecraft draws one by
     * weight and falls back to a missing sound.
     */
    @Override
    public class_1146 method_4783(class_1144 manager) {
        class_1146 set = manager.method_4869(field_5448);
        field_5444 = set == null ? null : set.first();
        return set;
    }

    @Override
    public class_1111 method_4776() {
        return field_5444;
    }

    @Override
    public class_3419 method_4774() {
        return field_5447;
    }

    @Override
    public boolean method_4786() {
        return field_5446;
    }

    @Override
    public boolean method_4787() {
        return field_18936;
    }

    /**
     * Minecraft multiplies this, and the pitch, by the chosen sound's own value.
     */
    @Override
    public float method_4781() {
        return field_5442;
    }

    @Override
    public float method_4782() {
        return field_5441;
    }

    @Override
    public double method_4784() {
        return field_5439;
    }

    @Override
    public double method_4779() {
        return field_5450;
    }

    @Override
    public double method_4778() {
        return field_5449;
    }

    @Override
    public class_1113.class_1114 method_4777() {
        return field_5440;
    }
}
