// Stand-in for Minecraft 1.20.1's MobEntity (intermediary net.minecraft.class_1308): AI switch and a straight-line navigation.
package net.minecraft;

public class class_1308 extends class_1309 {
    private final Navigation navigation = new Navigation(this);
    private boolean aiDisabled;

    public class_1308(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public void method_5977(boolean disabled) {
        aiDisabled = disabled;
    }

    public boolean isAiDisabled() {
        return aiDisabled;
    }

    public Navigation method_5942() {
        return navigation;
    }

    @Override
    public void tick() {
        if (!aiDisabled) navigation.tick();
        super.tick();
    }

    public static final class Navigation {
        private final class_1308 mob;
        private class_1297 targetEntity;
        private class_243 target;
        private double speed;

        Navigation(class_1308 mob) {
            this.mob = mob;
        }

        public boolean method_6335(class_1297 entity, double speed) {
            if (!reachable(entity.method_23317(), entity.method_23318(), entity.method_23321())) return false;
            targetEntity = entity;
            target = null;
            this.speed = speed;
            return true;
        }

        public boolean method_6337(double x, double y, double z, double speed) {
            if (!reachable(x, y, z)) return false;
            targetEntity = null;
            target = new class_243(x, y, z);
            this.speed = speed;
            return true;
        }

        /**
         * Unlike Minecraft's pathfinding navigation, this only checks that the goal's chunk is
         * loaded; no path is searched.
         */
        private boolean reachable(double x, double y, double z) {
            class_1937 world = mob.method_37908();
            return world != null && world.method_22340(class_2338.method_49637(x, y, z));
        }

        public boolean isIdle() {
            return target == null && targetEntity == null;
        }

        /**
         * Heads straight at the goal each tick, ignoring blocks in between, and stops within 0.5
         * blocks.
         */
        void tick() {
            class_243 goal = targetEntity != null ? targetEntity.method_19538() : target;
            if (goal == null) return;
            double dx = goal.field_1352 - mob.x, dz = goal.field_1350 - mob.z, d = Math.hypot(dx, dz);
            if (d < 0.5 || targetEntity != null && targetEntity.removed) {
                target = null;
                targetEntity = null;
                mob.method_18800(0, mob.method_18798().field_1351, 0);
                return;
            }
            double step = Math.min(d, speed * mob.method_5996(class_5134.field_23719).getValue());
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            mob.method_36456(yaw);
            mob.method_5847(yaw);
            mob.method_5636(yaw);
            mob.method_18800(dx / d * step, mob.method_18798().field_1351, dz / d * step);
        }
    }
}
