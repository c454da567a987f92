// Stand-in for Minecraft 1.20.1's MinecraftClient (intermediary net.minecraft.class_310): the one client, its world, player, screen and tasks.
package net.minecraft;

import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Holds the one client's world, player, screen and task queue, with no render loop or network;
 * openWorld builds an in-process server world and client world over one shared block store and
 * links the two players directly, and tick advances the screen, HUD, worlds and server in one
 * step.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    public final Path runDirectory;
    public int width = 854;
    public int height = 480;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774;
    public final class_327 field_1772 = class_327.SHARED;
    public final class_757 field_1773 = new class_757();
    public final class_315 field_1690 = new class_315();
    public class_276 framebuffer;
    public final class_1144 soundManager = new class_1144(new class_4237());
    public final class_1060 textureManager = new class_1060();
    public final class_5599 entityModels = new class_5599();
    public final class_3300 resourceManager;
    public boolean paused;
    public float tickDelta;
    private class_1132 server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(Path runDirectory) {
        this.runDirectory = runDirectory;
        this.framebuffer = new class_276(0, width, height);
        this.field_1774 = new class_309(this);
        this.resourceManager = new class_3300(class_310.class.getClassLoader(), class_3264.field_14188);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1132 method_1576() {
        return server;
    }

    /**
     * A null screen stays null here, whereas the game's client shows the title screen when no
     * world is loaded or the death screen for a dead player.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    public boolean method_1493() {
        return paused;
    }

    public float method_1488() {
        return tickDelta;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_5599 method_31974() {
        return entityModels;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_3300 method_1478() {
        return resourceManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (int n = tasks.size(); n > 0 && !tasks.isEmpty(); n--) tasks.poll().run();
    }

    public class_1132 openWorld(String name, long seed) {
        closeWorld();
        class_1937.Store store = new class_1937.Store();
        server = new class_1132(runDirectory.resolve("saves").resolve(name), name, store, seed);
        class_3218 serverWorld = server.method_30002();
        field_1687 = new class_638(store);
        field_1687.server = serverWorld;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:Player").getBytes());
        class_3222 serverPlayer = new class_3222(serverWorld, id, "Player");
        field_1724 = new class_746(field_1687, id, "Player");
        serverPlayer.field_13987.client = field_1724;
        server.method_3760().players.add(serverPlayer);
        serverWorld.method_8649(serverPlayer);
        field_1687.method_8649(field_1724);
        serverPlayer.field_13987.method_14363(0.5, class_1937.Store.GROUND + 1, 0.5, 0, 0);
        loadChunks();
        return server;
    }

    /**
     * Only blocks are hit here, each non-air cell without fluid counted as a full cube, and
     * entities never are, unlike the game's crosshair target, which follows block shapes and
     * includes entities.
     */
    public class_3965 raycast(double reach) {
        class_746 p = field_1724;
        double yaw = Math.toRadians(p.getYaw()), pitch = Math.toRadians(p.getPitch());
        double[] o = {p.method_23317(), p.method_23318() + 1.62, p.method_23321()};
        double[] d = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        int[] cell = {(int) Math.floor(o[0]), (int) Math.floor(o[1]), (int) Math.floor(o[2])};
        double[] next = new double[3], delta = new double[3];
        int[] step = new int[3];
        for (int a = 0; a < 3; a++) {
            step[a] = d[a] > 0 ? 1 : -1;
            delta[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[a]);
            double edge = d[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a];
            next[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : edge * delta[a];
        }
        class_2350 side = class_2350.UP;
        double t = 0;
        while (t <= reach) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            class_2680 state = field_1687.method_8320(pos);
            if (!state.method_26215() && state.method_26227().method_15769()) {
                return new class_3965(new class_243(o[0] + d[0] * t, o[1] + d[1] * t, o[2] + d[2] * t), side, pos, t == 0);
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += delta[a];
            cell[a] += step[a];
            side = a == 0 ? (step[a] > 0 ? class_2350.WEST : class_2350.EAST)
                    : a == 1 ? (step[a] > 0 ? class_2350.DOWN : class_2350.UP)
                    : (step[a] > 0 ? class_2350.NORTH : class_2350.SOUTH);
        }
        class_243 end = new class_243(o[0] + d[0] * reach, o[1] + d[1] * reach, o[2] + d[2] * reach);
        return class_3965.missed(end, side, class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
    }

    public void closeWorld() {
        server = null;
        field_1687 = null;
        field_1724 = null;
        field_1765 = null;
    }

    public void loadChunks() {
        if (field_1724 == null) return;
        int radius = field_1690.method_38521();
        field_1687.loadAround(field_1724.method_23317(), field_1724.method_23321(), radius);
        server.method_30002().loadAround(field_1724.method_23317(), field_1724.method_23321(), radius);
    }

    public void tick() {
        paused = server != null && field_1755 != null && field_1755.method_25421();
        runTasks();
        if (field_1755 != null) field_1755.method_25393();
        if (!paused) field_1705.tick();
        if (field_1687 != null && !paused) {
            field_1687.tick();
            loadChunks();
            field_1765 = raycast(field_1724.method_7337() ? 5.0 : 4.5);
        }
        if (server != null) {
            if (paused) server.runTasks();
            else server.tick();
        }
    }
}
