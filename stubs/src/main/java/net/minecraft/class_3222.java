// Stand-in for Minecraft 1.20.1's ServerPlayerEntity (intermediary net.minecraft.class_3222): the player on the server, mirrored from its client.
package net.minecraft;

import java.util.UUID;

/**
 * Each tick copies position and rotation from the linked client and sends health back by direct
 * calls, not by packets as in the game.
 */
public class class_3222 extends class_1657 {
    public final class_3244 field_13987 = new class_3244(this);

    public class_3222(class_3218 world, UUID uuid, String name) {
        super(world, uuid, name);
    }

    @Override
    public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        if (field_13987.client != null) field_13987.client.setGameMode(mode);
    }

    @Override
    public void startRiding(class_1297 vehicle) {
        super.startRiding(vehicle);
        if (field_13987.client != null) field_13987.client.mount(vehicle);
    }

    @Override
    public void method_5848() {
        super.method_5848();
        if (field_13987.client != null) field_13987.client.vehicle = null;
    }

    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        field_6012++;
        if (field_6235 > 0) field_6235--;
        class_746 client = field_13987.client;
        if (client != null) {
            setPos(client.method_23317(), client.method_23318(), client.method_23321());
            yaw = client.getYaw();
            pitch = client.getPitch();
            onGround = client.method_24828();
            flying = client.flying;
            if (field_6037) client.method_18800(velocity.field_1352, velocity.field_1351, velocity.field_1350);
            client.method_6033(getHealth());
        }
        knockedBack();
    }
}
