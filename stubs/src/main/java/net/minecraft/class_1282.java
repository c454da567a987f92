// Stand-in for Minecraft 1.20.1's DamageSource (intermediary net.minecraft.class_1282), with the world's damage-source factory.
package net.minecraft;

public class class_1282 {
    public final String name;
    public final class_1297 attacker;

    public class_1282(String name, class_1297 attacker) {
        this.name = name;
        this.attacker = attacker;
    }

    public static final class Sources {
        public class_1282 method_48812(class_1309 attacker) {
            return new class_1282("mob", attacker);
        }

        public class_1282 method_48830() {
            return new class_1282("generic", null);
        }
    }
}
