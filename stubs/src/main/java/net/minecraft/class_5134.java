// Stand-in for Minecraft 1.20.1's EntityAttributes (intermediary net.minecraft.class_5134), with the attribute and its per-entity instance.
package net.minecraft;

public final class class_5134 {
    public static final Attribute field_23716 = new Attribute("generic.max_health", 20.0);
    public static final Attribute field_23719 = new Attribute("generic.movement_speed", 0.1);

    private class_5134() {
    }

    public static final class Attribute {
        public final String name;
        public final double defaultValue;

        Attribute(String name, double defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }
    }

    public static final class Instance {
        public final Attribute attribute;
        private double base;

        public Instance(Attribute attribute) {
            this.attribute = attribute;
            this.base = attribute.defaultValue;
        }

        public void method_6192(double value) {
            base = value;
        }

        public double getValue() {
            return base;
        }
    }
}
