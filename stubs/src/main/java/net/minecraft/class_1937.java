// Stand-in for Minecraft 1.20.1's World (intermediary net.minecraft.class_1937): only what the mod calls, over a shared block store.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> field_25179 = class_5321.of("dimension", "minecraft:overworld");

    public final Store store;
    public final List<class_1297> entities = new ArrayList<>();
    protected final Set<Long> loadedChunks = new HashSet<>();
    protected final Map<Long, class_2818> chunks = new HashMap<>();

    protected class_1937(Store store) {
        this.store = store;
    }

    /**
     * Always the overworld key here, unlike Minecraft, where each dimension's world returns its
     * own key.
     */
    public class_5321<class_1937> method_27983() {
        return field_25179;
    }

    public class_2680 method_8320(class_2338 pos) {
        return store.get(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public boolean setBlockState(class_2338 pos, class_2680 state) {
        return store.set(pos.method_10263(), pos.method_10264(), pos.method_10260(), state);
    }

    public int method_31607() {
        return Store.BOTTOM;
    }

    public int method_31605() {
        return Store.HEIGHT;
    }

    public int method_31600() {
        return Store.BOTTOM + Store.HEIGHT;
    }

    public class_2784 method_8621() {
        return store.border;
    }

    public long method_8532() {
        return store.dayTime;
    }

    public long method_8510() {
        return store.time;
    }

    /**
     * The tick delta is ignored, while Minecraft interpolates between the previous and current
     * rain level.
     */
    public float method_8430(float tickDelta) {
        return store.rain;
    }

    /**
     * Sky light is 15 above the highest block the column test accepts and 0 at or below it, and
     * block light drops by one per block of Manhattan distance from each emitter, through any
     * blocks; Minecraft spreads light and lets opaque blocks stop it.
     */
    public int method_8314(class_1944 type, class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        return type == class_1944.field_9284 ? store.skyLight(x, y, z) : store.blockLight(x, y, z);
    }

    /**
     * A chunk counts as loaded only after method_8497 or loadAround has reached it, and here
     * chunks never unload, unlike Minecraft.
     */
    public boolean method_22340(class_2338 pos) {
        return loadedChunks.contains(Store.chunkKey(pos.method_10263() >> 4, pos.method_10260() >> 4));
    }

    public boolean isChunkLoaded(int cx, int cz) {
        return loadedChunks.contains(Store.chunkKey(cx, cz));
    }

    public class_2818 method_8497(int cx, int cz) {
        loadedChunks.add(Store.chunkKey(cx, cz));
        return chunks.computeIfAbsent(Store.chunkKey(cx, cz), k -> new class_2818(this, cx, cz));
    }

    public void loadAround(double x, double z, int radius) {
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        for (int i = -radius; i <= radius; i++) {
            for (int j = -radius; j <= radius; j++) {
                method_8497(cx + i, cz + j);
            }
        }
    }

    public List<class_238> blockBoxes(class_238 area) {
        List<class_238> out = new ArrayList<>();
        int x0 = (int) Math.floor(area.field_1323 - 1e-7), x1 = (int) Math.floor(area.field_1320 + 1e-7);
        int y0 = Math.max(Store.BOTTOM, (int) Math.floor(area.field_1322 - 1e-7) - 1);
        int y1 = Math.min(Store.BOTTOM + Store.HEIGHT - 1, (int) Math.floor(area.field_1325 + 1e-7));
        int z0 = (int) Math.floor(area.field_1321 - 1e-7), z1 = (int) Math.floor(area.field_1324 + 1e-7);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    class_2680 state = store.get(x, y, z);
                    if (state.method_26215()) continue;
                    class_2338 pos = new class_2338(x, y, z);
                    for (class_238 box : state.method_26220(this, pos).method_1090()) {
                        class_238 placed = box.method_996(pos);
                        if (placed.method_994(area)) out.add(placed);
                    }
                }
            }
        }
        return out;
    }

    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        for (class_238 b : blockBoxes(box)) shapes.add(class_259.method_1078(b));
        return shapes;
    }

    /**
     * Only block boxes are checked and the entity is ignored, while Minecraft's isSpaceEmpty also
     * tests entity collisions and the world border.
     */
    public boolean method_8587(class_1297 entity, class_238 box) {
        return blockBoxes(box).isEmpty();
    }

    public boolean method_18026(class_238 box) {
        return method_8587(null, box);
    }

    public boolean method_22345(class_238 box) {
        int x0 = (int) Math.floor(box.field_1323), x1 = (int) Math.ceil(box.field_1320);
        int y0 = (int) Math.floor(box.field_1322), y1 = (int) Math.ceil(box.field_1325);
        int z0 = (int) Math.floor(box.field_1321), z1 = (int) Math.ceil(box.field_1324);
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++)
                    if (!store.get(x, y, z).method_26227().method_15769()) return true;
        return false;
    }

    public List<class_1297> allEntities() {
        return entities;
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : allEntities()) {
            if (!e.removed && type.isInstance(e) && e.method_5829().method_994(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, e -> !e.method_7325());
    }

    public class_1657 method_18470(UUID id) {
        for (class_1297 e : allEntities()) {
            if (e instanceof class_1657 p && !e.removed && e.method_5667().equals(id)) return p;
        }
        return null;
    }

    /**
     * Always succeeds, with no check for a duplicate UUID, where Minecraft can refuse the spawn.
     */
    public boolean method_8649(class_1297 entity) {
        entity.setWorld(this);
        entities.add(entity);
        return true;
    }

    public void tickEntities() {
        for (class_1297 e : new ArrayList<>(entities)) {
            if (!e.removed) e.tick();
        }
        entities.removeIf(e -> {
            if (e.removed && !(e instanceof class_1657)) System.out.println("[entity] removed " + e.describe());
            return e.removed;
        });
    }

    public static final class Store {
        public static final int BOTTOM = -64;
        public static final int HEIGHT = 384;
        public static final int GROUND = 63;
        private static class_2680 air, stone, grass;

        private final Map<Long, class_2680> blocks = new HashMap<>();
        private final Map<Long, Integer> columnTop = new HashMap<>();
        private final Set<Long> emitters = new HashSet<>();
        public final class_2784 border = new class_2784();
        public long time;
        public long dayTime;
        public float rain;

        public static long key(int x, int y, int z) {
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        }

        public static long chunkKey(int cx, int cz) {
            return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
        }

        private static class_2680 state(String id) {
            return ((class_2248) class_7923.field_41175.method_10223(class_2960.method_12829(id))).method_9564();
        }

        public static class_2680 air() {
            if (air == null) air = state("minecraft:air");
            return air;
        }

        public static class_2680 flat(int y) {
            if (stone == null) {
                stone = state("minecraft:stone");
                grass = state("minecraft:grass_block");
            }
            return y >= GROUND + 1 || y < BOTTOM ? air() : y == GROUND ? grass : stone;
        }

        public class_2680 get(int x, int y, int z) {
            if (y < BOTTOM || y >= BOTTOM + HEIGHT) return air();
            class_2680 state = blocks.get(key(x, y, z));
            return state != null ? state : flat(y);
        }

        public boolean set(int x, int y, int z, class_2680 state) {
            if (y < BOTTOM || y >= BOTTOM + HEIGHT) return false;
            long k = key(x, y, z);
            if (get(x, y, z) == state) return false;
            blocks.put(k, state);
            columnTop.merge(chunkKey(x, z), y, Math::max);
            if (state.method_26213() > 0) emitters.add(k); else emitters.remove(k);
            return true;
        }

        public int top(int x, int z, Predicate<class_2680> test) {
            int start = Math.max(GROUND, columnTop.getOrDefault(chunkKey(x, z), BOTTOM));
            for (int y = start; y >= BOTTOM; y--) {
                if (test.test(get(x, y, z))) return y;
            }
            return BOTTOM - 1;
        }

        public int skyLight(int x, int y, int z) {
            return y > top(x, z, s -> !s.method_26215() && s.method_26225()) ? 15 : 0;
        }

        public int blockLight(int x, int y, int z) {
            int light = 0;
            for (long k : emitters) {
                int ex = (int) (k >> 38), ez = (int) (k << 26 >> 38), ey = (int) (k << 52 >> 52);
                int d = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
                light = Math.max(light, blocks.get(k).method_26213() - d);
            }
            return Math.max(0, Math.min(15, light));
        }
    }
}
