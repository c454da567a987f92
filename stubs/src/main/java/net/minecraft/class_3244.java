// Stand-in for Minecraft 1.20.1's ServerPlayNetworkHandler (intermediary net.minecraft.class_3244): links a server player to its client.
package net.minecraft;

public class class_3244 {
    public final class_3222 player;
    public class_746 client;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        player.method_5848();
        player.teleport(x, y, z, yaw, pitch);
        // The client moves directly here; the game sends a packet instead.
        if (client != null) client.teleport(x, y, z, yaw, pitch);
    }
}
