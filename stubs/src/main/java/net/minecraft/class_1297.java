// Stand-in for Minecraft 1.20.1's Entity (intermediary net.minecraft.class_1297): position, motion, collisions, tags, save; knockback is printed.
package net.minecraft;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    public final class_1299<?> type;
    protected class_1937 world;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    public double prevX, prevY, prevZ;
    protected float yaw, pitch, headYaw, bodyYaw;
    public float prevYaw;
    protected class_243 velocity = new class_243(0, 0, 0);
    protected class_238 box;
    protected boolean onGround;
    public boolean removed;
    public boolean noGravity;
    protected final Set<String> tags = new HashSet<>();
    protected class_2561 customName;
    protected class_4050 pose = class_4050.field_18076;
    public float field_6017;
    public boolean field_6037;
    public int field_6012;
    protected class_1297 vehicle;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.box = makeBox(0, 0, 0);
    }

    protected class_238 makeBox(double x, double y, double z) {
        double w = type.width / 2;
        return new class_238(x - w, y, z - w, x + w, y + type.height, z + w);
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public class_1937 method_37908() {
        return world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public class_238 method_5829() {
        return box;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.box = makeBox(x, y, z);
    }

    public void method_33574(class_243 pos) {
        setPos(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        setPos(x, y, z);
        prevX = x;
        prevY = y;
        prevZ = z;
        this.yaw = prevYaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    public void method_5636(float bodyYaw) {
        this.bodyYaw = bodyYaw;
    }

    public float method_5705(float tickDelta) {
        return prevYaw + (yaw - prevYaw) * tickDelta;
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(prevX + (x - prevX) * tickDelta, prevY + (y - prevY) * tickDelta, prevZ + (z - prevZ) * tickDelta);
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18800(double vx, double vy, double vz) {
        velocity = new class_243(vx, vy, vz);
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_24830(boolean onGround) {
        this.onGround = onGround;
    }

    public Set<String> method_5752() {
        return tags;
    }

    public boolean method_5780(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public class_2561 method_5797() {
        return customName;
    }

    public void method_5665(class_2561 name) {
        customName = name;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_5805() {
        return !removed;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public void method_5848() {
        if (vehicle == null) return;
        System.out.println("[entity] " + describe() + " stops riding " + vehicle.describe());
        vehicle = null;
    }

    public class_1297 vehicle() {
        return vehicle;
    }

    /**
     * No checks are made and the vehicle keeps no passenger list; Minecraft's startRiding refuses
     * cases such as riding oneself and adds the rider to the vehicle's passengers.
     */
    public void startRiding(class_1297 vehicle) {
        mount(vehicle);
        System.out.println("[entity] " + describe() + " rides " + vehicle.describe());
    }

    protected void mount(class_1297 vehicle) {
        this.vehicle = vehicle;
        ride();
        prevX = x;
        prevY = y;
        prevZ = z;
    }

    protected boolean ride() {
        if (vehicle == null) return false;
        if (vehicle.removed) {
            method_5848();
            return false;
        }
        // The rider stands at 0.4 of the vehicle's box height (a box from y 64 to 65.5 gives
        // 64.6), where Minecraft's default mount offset is 0.75 of the height.
        setPos(vehicle.x, vehicle.box.field_1322 + (vehicle.box.field_1325 - vehicle.box.field_1322) * 0.4, vehicle.z);
        velocity = new class_243(0, 0, 0);
        onGround = false;
        field_6017 = 0;
        return true;
    }

    public void method_31472() {
        removed = true;
    }

    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The movement type is ignored, and there is no step-up, fall damage or block landing effect
     * as in Minecraft's move.
     */
    public void method_5784(class_1313 type, class_243 movement) {
        class_243 adjusted = method_17835(movement);
        setPos(x + adjusted.field_1352, y + adjusted.field_1351, z + adjusted.field_1350);
        boolean hitX = adjusted.field_1352 != movement.field_1352;
        boolean hitY = adjusted.field_1351 != movement.field_1351;
        boolean hitZ = adjusted.field_1350 != movement.field_1350;
        onGround = hitY && movement.field_1351 < 0;
        if (onGround) {
            field_6017 = 0;
        } else if (adjusted.field_1351 < 0) {
            field_6017 -= (float) adjusted.field_1351;
        }
        if (hitX || hitY || hitZ) {
            velocity = new class_243(hitX ? 0 : velocity.field_1352, hitY ? 0 : velocity.field_1351, hitZ ? 0 : velocity.field_1350);
        }
    }

    /**
     * Only world.blockBoxes are collided with; Minecraft also counts the world border and
     * hard-collision entities.
     */
    private class_243 method_17835(class_243 movement) {
        if (world == null || movement.field_1352 == 0 && movement.field_1351 == 0 && movement.field_1350 == 0) return movement;
        java.util.List<class_238> boxes = world.blockBoxes(box.method_1012(movement.field_1352, movement.field_1351, movement.field_1350));
        double dx = movement.field_1352, dy = movement.field_1351, dz = movement.field_1350;
        class_238 moved = box;
        dy = clip(boxes, moved, 1, dy);
        moved = moved.method_989(0, dy, 0);
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst) {
            dz = clip(boxes, moved, 2, dz);
            moved = moved.method_989(0, 0, dz);
        }
        dx = clip(boxes, moved, 0, dx);
        moved = moved.method_989(dx, 0, 0);
        if (!zFirst) dz = clip(boxes, moved, 2, dz);
        return new class_243(dx, dy, dz);
    }

    private static double clip(java.util.List<class_238> boxes, class_238 b, int axis, double d) {
        if (d == 0) return 0;
        double[] lo = {b.field_1323, b.field_1322, b.field_1321}, hi = {b.field_1320, b.field_1325, b.field_1324};
        for (class_238 o : boxes) {
            double[] olo = {o.field_1323, o.field_1322, o.field_1321}, ohi = {o.field_1320, o.field_1325, o.field_1324};
            boolean overlap = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (ohi[a] <= lo[a] + 1e-7 || olo[a] >= hi[a] - 1e-7)) overlap = false;
            }
            if (!overlap) continue;
            if (d > 0 && olo[axis] >= hi[axis] - 1e-7) d = Math.min(d, olo[axis] - hi[axis]);
            else if (d < 0 && ohi[axis] <= lo[axis] + 1e-7) d = Math.max(d, ohi[axis] - lo[axis]);
        }
        return d;
    }

    public String describe() {
        String name = customName == null ? "" : " \"" + customName.getString() + "\"";
        return String.format(Locale.ROOT, "%s%s at %.2f %.2f %.2f", type.id, name, x, y, z);
    }

    /**
     * Pos and UUID are stored as strings, where Minecraft writes a list of doubles and an int
     * array; motion and rotation are not saved.
     */
    public boolean method_5662(class_2487 nbt) {
        if (removed || this instanceof class_1657) return false;
        nbt.method_10582("id", type.id);
        nbt.method_10582("UUID", uuid.toString());
        nbt.method_10582("Pos", x + "," + y + "," + z);
        class_2499 list = new class_2499();
        for (String tag : tags) list.add(class_2519.method_23256(tag));
        if (!list.isEmpty()) nbt.method_10566("Tags", list);
        if (customName != null) nbt.method_10582("CustomName", class_2561.class_2562.method_10867(customName));
        return true;
    }

    protected void knockedBack() {
        if (!field_6037) return;
        field_6037 = false;
        System.out.println(String.format(Locale.ROOT, "[entity] %s knocked back, velocity %.2f %.2f %.2f",
                describe(), velocity.field_1352, velocity.field_1351, velocity.field_1350));
    }

    /**
     * Minecraft's base entity does not fall or move itself in tick; here every entity gets 0.08
     * gravity and 0.91 horizontal drag, with no block slipperiness.
     */
    public void tick() {
        knockedBack();
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        field_6012++;
        if (ride()) return;
        if (!noGravity) velocity = new class_243(velocity.field_1352, velocity.field_1351 - 0.08, velocity.field_1350);
        method_5784(class_1313.field_6308, velocity);
        velocity = new class_243(velocity.field_1352 * 0.91, onGround ? 0 : velocity.field_1351 * 0.98, velocity.field_1350 * 0.91);
    }
}
