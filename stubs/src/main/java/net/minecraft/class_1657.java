// Stand-in for Minecraft 1.20.1's PlayerEntity (intermediary net.minecraft.class_1657): game mode, flying and inventory.
package net.minecraft;

import java.util.UUID;

public class class_1657 extends class_1309 {
    public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

    private final class_1661 inventory = new class_1661(this);
    public final String name;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean flying;

    public class_1657(class_1937 world, UUID uuid, String name) {
        super(class_1299.PLAYER, world);
        this.uuid = uuid;
        this.name = name;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public boolean method_7337() {
        return gameMode == GameMode.CREATIVE;
    }

    @Override
    public boolean method_7325() {
        return gameMode == GameMode.SPECTATOR;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
        if (mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE) flying = false;
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Creative and spectator players refuse all damage here, while in Minecraft damage that
        // bypasses invulnerability, such as the void, still hurts creative players.
        return !method_7337() && !method_7325() && super.method_5643(source, amount);
    }

    @Override
    public void tick() {
        noGravity = flying;
        super.tick();
        if (flying) method_18800(method_18798().field_1352, method_18798().field_1351 * 0.6, method_18798().field_1350);
    }
}
